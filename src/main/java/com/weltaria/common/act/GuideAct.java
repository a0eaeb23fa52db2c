/*
 * Shows a swipeable guide with one page for each image file listed under the guide assets folder,
 * and a dot indicator that follows the current page. initControls first lists the folder so the
 * adapter and indicator know the page count. It then wires the paged view to the adapter and to
 * the page-change listener, which moves the active dot. Only the last page shows the start button,
 * whose click opens the main screen and closes this one. If the folder is empty or cannot be
 * listed, the guide is skipped and the main screen opens at once.
 */
package com.weltaria.common.act;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.FilesUtil;

import greendroid.app.GDActivity;
import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.io.IOException;

public class GuideAct extends GDActivity {
    private PageIndicator mPageIndicatorOther;
    /**
     * Number of guide pages, set by initImg and read by the adapter and the indicator.
     */
    private int page_count = 0;

    private static final String GUIDE_FILE_PATH = "guide";
    private String[] imgFiles = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        super.setContentView();
        setActionBarContentView(R.layout.act_guide);
    }

    protected void initControls() {
        super.initControls();
        // Must run before the adapter and indicator are set up, because getCount and setDotCount
        // read page_count.
        this.initImg();

        final PagedView pagedView = (PagedView) findViewById(R.id.paged_view);
        pagedView.setOnPageChangeListener(mOnPagedViewChangedListener);
        pagedView.setAdapter(new PhotoSwipeAdapter(this));

        mPageIndicatorOther = (PageIndicator) findViewById(R.id.page_indicator_other);
        mPageIndicatorOther.setDotCount(page_count);
        // Syncs the indicator with the starting page, since the listener only reports later
        // changes.
        setActivePage(pagedView.getCurrentPage());
    }

    public void onClick_Event(View v){
        if(v.getId()==R.id.btn_start){
            BaseActivityHelper.showMain(this);
            finish();
            return;
        }
    }

    private void initImg(){
        try {
            AssetManager asset = getResources().getAssets();

            imgFiles = asset.list(GUIDE_FILE_PATH);
            page_count = imgFiles.length;

            // A listing with zero entries takes the same path as a failed listing: it logs, opens
            // the main screen and finishes.
            if (page_count > 0) {
                return;
            }
        } catch (IOException e) {
            UserApp.showToastLong(getString(R.string.load_data_error));
            e.printStackTrace();
        }
        Log.e(this.getClass().getPackage().getName(), "加载引导界面图片失败");

        BaseActivityHelper.showMain(this);
        finish();
    }

    // 滑动翻页
    private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
        public void onStopTracking(PagedView pagedView) {
        }
        public void onStartTracking(PagedView pagedView) {
        }
        public void onPageChanged(PagedView pagedView, int previousIndex, int newIndex) {
            setActivePage(newIndex);
        }
    };

    private void setActivePage(int page) {
        mPageIndicatorOther.setActiveDot(page);
    }

    // 添加图片给指定的ViewGroup
    private class PhotoSwipeAdapter extends PagedAdapter {
        private Context mContext;
        public PhotoSwipeAdapter(Context context) {
            mContext = context;
        }
        public int getCount() {
            return page_count;
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return 0;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if (item == null) {
                item = getLayoutInflater().inflate(R.layout.act_guide_item, parent, false);
            }

            ImageView img_guide_back = (ImageView)item.findViewById(R.id.img_guide_back);
            // Decodes this page's image from the guide assets folder by its listed name; imgFiles
            // and page_count come from the same listing, so position stays within the array.
            img_guide_back.setImageBitmap(FilesUtil.loadAssestPicBitmap(GUIDE_FILE_PATH, imgFiles[position],mContext));

            Button btn_start = (Button)item.findViewById(R.id.btn_start);
            // Only the final page shows the start button: with 3 images, positions 0 and 1 hide it
            // and position 2 shows it. Both branches set the visibility because a recycled view
            // may carry the other state.
            if (position >= page_count - 1) {
                btn_start.setVisibility(View.VISIBLE);
            }
            else {
                btn_start.setVisibility(View.GONE);
            }

            return item;
        }
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
    }
}
