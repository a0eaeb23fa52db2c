/*
 * Shows a paged history list in an XListView placed inside a ScrollView, loading the first page
 * through CvHelper the same way the other list screens do. initUI sizes the list to all its rows,
 * turns pull-to-refresh off, and turns load-more on only while pageIndex is below pageCount.
 * Because the scroll view does the scrolling, a touch listener on it watches for a strong upward
 * drag at the bottom and starts load-more. onLoadMore calls getMoreData, which requests the next
 * page, appends its rows to itemList and resets the list height. Every result path then ends in
 * afterLoad, which stops the indicators and re-checks whether more pages remain.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.controls.XListView;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserHisHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserExchangelistAct extends CvActivity implements XListView.IXListViewListener{

    private XListView mlistView;
    private ScrollView mScrollView;
    @SuppressWarnings("rawtypes")
    private List itemList;
    final private int cvId = UserHisHelper.ExchangeHisListCvId;
    final private int itemId = 1;
    final private int reqType = UserHisHelper.ExchangeHisListTypeId;
    private int pageCount=0;
    private int pageIndex=0;
    private int curPageSize=0;
    private int listSize=0;
    final private String CVName = "userexchangelist";

    @Override
    public void doInit() {

        Map<String, String> parMap = new HashMap<String, String>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                parMap.put(key, TypeUtil.ObjectToString(extras.get(key)));
            }
        }
        cvHelper = new CvHelper();
        // Builds "&reqType=82&refresh=1&addparam=WMCV_ENNAME:userexchangelist", followed by any
        // extraParams passed in the intent.
        String extraParams = "&reqType=82" +
                "&refresh=1&addparam=WMCV_ENNAME:" + CVName;
        if(parMap.get("extraParams")!=null){
            extraParams += parMap.get("extraParams");
        }
        parMap.put("extraParams", extraParams);
        parMap.put("cvId", Integer.toString(cvId));
        parMap.put("itemId", Integer.toString(itemId));

        // 0*1000 evaluates to 0; it is set before initCvHelperParams reads the helper's settings.
        cvHelper.cacheExpireTm = 0*1000;
        CvHelper.initCvHelperParams(cvHelper, this, parMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDataLoaded() {
        // A missing data map leaves itemList null, which initUI shows as the no-data layout.
        if(cvHelper.getCurrentDataMap() == null) return;
        pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
        pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
        curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
        listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
        itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));
    }

    @Override
    public void afterCvLoaded() {
        initUI();
    }

    private void initUI(){
        baseHelper.init(this);
        baseHelper.title_view.setText("\u5151\u6362\u8bb0\u5f55");


        mlistView = (XListView)findViewById(R.id.ct_field_itemlist);
        RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
        if (itemList == null || itemList.size() == 0) {
            mlistView.setVisibility(View.GONE);
            layout_no_data.setVisibility(View.VISIBLE);
        } else {
            mlistView.setVisibility(View.VISIBLE);
            layout_no_data.setVisibility(View.GONE);
            // The list is expanded to the full height of its rows so that the enclosing ScrollView
            // scrolls it, which is why load-more is driven by the scroll view's touch listener.
            BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
        }
        mlistView.setPullRefreshEnable(false);
        mlistView.setXListViewListener(this);
        // For example, pageIndex 1 of pageCount 3 enables load-more, while 3 of 3 disables it.
        if(pageIndex < pageCount){
            mlistView.setPullLoadEnable(true);
        }else{
            mlistView.setPullLoadEnable(false);
        }

        mScrollView = (ScrollView) findViewById(R.id.scrollView_data);
        mScrollView.setOnTouchListener(new TouchListenerImpl());

    }

    @Override
    public void afterListItemViewLoaded(int position, View ItemView,
                                        ViewGroup parent, Map dataMap, String bandName) {


    }

    @Override
    public void doViewClick(View v) {
        super.doViewClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
            UserApp.curApp().removeGParam("RefreshList");
            refreshData();
        }
    }

    protected void refreshData() {
        loadData(true);
    }

    /**
     * Asks for the next page with refresh=0 and page=next; each callback except afterFetchData
     * ends in afterLoad, so the loading footer is stopped on success, error and cancel alike.
     */
    public void getMoreData() {
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showToast(UserExchangelistAct.this, "\u5237\u65b0\u88ab\u53d6\u6d88");
                afterLoad();
            }

            @Override
            public void onDataError(String errorString) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(UserExchangelistAct.this);
                dlg.setTitle("\u9519\u8bef");
                dlg.setMessage((errorString));
                dlg.setPositiveButton("\u786e\u5b9a", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
                afterLoad();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onDataLoaded(CvHelper cvh) {
                // If itemList is null or the response has no "itemlist", the page is dropped and
                // the paging values are not updated, but afterLoad still runs.
                if(itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist") != null){
                    // The rows are appended to the existing list in place and the list view is
                    // then notified, so earlier pages stay visible above the new ones.
                    itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));
                    pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
                    pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
                    curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
                    listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
                    BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
                    // The height is measured again because the list was sized to its rows and
                    // would otherwise cut off the appended ones.
                    BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
                }
                afterLoad();
            }

            @Override
            public void afterFetchData() {
            }
        };
        Map<String,Object> postDataMap = new HashMap<String,Object>();
        CvHelper.subMitData(UserExchangelistAct.this, cvId, itemId, "&reqType=82&refresh=0&page=next", postDataMap, "\u6b63\u5728\u52a0\u8f7d..", evt );
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onLoadMore() {
        getMoreData();
    }

    /**
     * Load-more is recomputed from the paging values the last response set, so it switches off
     * once the final page has arrived.
     */
    private void afterLoad(){
        mlistView.stopRefresh();
        mlistView.stopLoadMore();
        if(pageIndex < pageCount){
            mlistView.setPullLoadEnable(true);
        }else{
            mlistView.setPullLoadEnable(false);
        }
    }

    private class TouchListenerImpl implements android.view.View.OnTouchListener
    {

        /**
         * The minimum finger movement in raw pixels within a single move event before refresh or
         * load-more starts.
         */
        final static int PULL_LOAD_MORE_DELTA = 50;
        /**
         * -1 marks that no previous position is known; the first event of any kind records one.
         */
        float mLastY = -1;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (mLastY == -1) {
                mLastY = motionEvent.getRawY();
            }

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastY = motionEvent.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves down: a last Y of 400 and a new Y of 460 give
                    // 60, which is above 50.
                    final float deltaY = motionEvent.getRawY() - mLastY;
                    mLastY = motionEvent.getRawY();
                    int scrollY = view.getScrollY();
                    int height = view.getHeight();

                    // The scroll view's only child holds all its content, so scrollY plus the view
                    // height equals this value only at the very bottom, e.g. 1200 + 800 = 2000.
                    int mScrollViewMeasuredHeight = mScrollView.getChildAt(0).getMeasuredHeight();

                    if (scrollY == 0 && deltaY > PULL_LOAD_MORE_DELTA && mlistView.isEnablePullRefresh() && !mlistView.isPullRefreshing())
                    {
                        mlistView.startRefresh();
                    }

                    // scrolled to the bottom of the scroll view: trigger load more
                    if ((scrollY+height)==mScrollViewMeasuredHeight && deltaY < -PULL_LOAD_MORE_DELTA && mlistView.isEnablePullLoad() && !mlistView.isPullLoading())
                    {
                        // Needs an upward move of more than 50 pixels in one event, e.g. deltaY
                        // -60, and only while load-more is enabled and not already running.
                        mlistView.startLoadMore();
                        mlistView.resetFooterHeight();
                    }
                    break;

                default:
                {
                }
                break;
            }
            // Returning false lets the ScrollView still receive the event and scroll normally;
            // this listener only watches the movement.
            return false;
        }

    }

}
