/*
 * Shows the home screen's swipeable banner carousel. doInit sets up the CvHelper for the "index"
 * view. Once the view has loaded, afterCvLoaded builds the PagedView, its adapter and the dot
 * indicator, then calls getAdBannerData. Until banner data arrives, the adapter shows the bundled
 * drawables in imgFiles. When the request returns a non-empty "itemlist", the callback stores it
 * in bannerlist, resizes the dots, refreshes the adapter and resets the active dot to 0. Menu
 * selections go to WeShareHelper first, and the back key is forwarded to the app's main activity.
 */
package com.weltaria.shouzhuan.serves;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtImageHelper;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.AdBannerHelper;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexAct extends CvActivity {

	// ---ids---
	private int cvId = -1;
	private int itemId = 1;

	// ---Views---
	private PagedView pagedView;
	private PhotoSwipeAdapter photoSwipeAdapter;
	private PageIndicator mPageIndicatorOther;

	// ---Obj---
	private String viewName = null;
	private Map<String, Object> dataMap = null;

	// ---data---
	private Integer[] imgFiles = new Integer[] { R.drawable.banner };
	private List<Map<String, Object>> bannerlist = null;

	@Override
	public void doInit() {
		viewName = "index";
		canFinish = false;
		cvHelper = new CvHelper();
		cvHelper.itemId = itemId;
		cvHelper.init(this, cvId);

		// Tags the request with the view name, giving the query fragment
		// "&addparam=WMCV_ENNAME:index".
		cvHelper.extraParams = "&addparam=WMCV_ENNAME:" + viewName;

		// 31,536,000 seconds is 365 days, and multiplying by 1000L converts it to milliseconds
		// (31,536,000,000 ms). Both operands are long, so the product does not overflow int.
		cvHelper.cacheExpireTm = 31536000L * 1000L;
	}

	@Override
	public void afterDataLoaded() {
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		// 设置标题
		baseHelper.title_view.setText(getString(R.string.app_name));

		// 隐藏 回退 按钮
		baseHelper.left_layout.setVisibility(View.GONE);

		pagedView = (PagedView) findViewById(R.id.paged_view);
		pagedView.setOnPageChangeListener(mOnPagedViewChangedListener);
		photoSwipeAdapter = new PhotoSwipeAdapter(this);
		pagedView.setAdapter(photoSwipeAdapter);

		mPageIndicatorOther = (PageIndicator) findViewById(R.id.page_indicator_other);
		// The dot count starts at imgFiles.length (1) to match the fallback page shown before the
		// banner request returns; the data callback replaces it with the server list size.
		mPageIndicatorOther.setDotCount(imgFiles.length);
		// 指示点与当前页同步
		setActivePage(pagedView.getCurrentPage());

		// 获取广告栏数据
		getAdBannerData();
	}

	// 监听广告页的改变，看着点点也跟着改变了
	private PagedView.OnPagedViewChangeListener mOnPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
		@Override
		public void onStartTracking(PagedView pagedView) {
		}

		@Override
		public void onStopTracking(PagedView pagedView) {
		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage,
				int newPage) {
			// Keeps the indicator in step with swipes; the previous page is not needed because
			// setActiveDot moves the single active dot.
			setActivePage(newPage);
		}
	};

	private void setActivePage(int page) {
		mPageIndicatorOther.setActiveDot(page);
	}

	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// WeShareHelper gets the first chance at the item, and the default handling runs only when
		// it returns false.
		boolean ret = WeShareHelper.onMainMenuItemSelected(this, featureId,
				item);
		if (!ret)
			ret = super.onMenuItemSelected(featureId, item);
		return ret;
	}

	/**
	 * Back is not handled here; it is forwarded to the main activity, which is cast to
	 * MainActGroup.
	 */
	@Override
	public void execBackKey() {
		((MainActGroup) UserApp.curApp().getMainAct()).execBackKey();
	}

	private class PhotoSwipeAdapter extends PagedAdapter {
		private Context mContext;

		public PhotoSwipeAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Uses the server banners when the list is non-empty; otherwise it uses the bundled
			// images, so a null or empty list still yields one page.
			return (bannerlist != null && bannerlist.size() > 0) ? bannerlist
					.size() : imgFiles.length;
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; getView reads bannerlist or imgFiles directly by
			// position.
			return null;
		}

		/**
		 * @return the adapter position converted to a stable id
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			ViewHolder holder;

			// A new view is inflated only when there is nothing to recycle; a recycled view reuses
			// the ViewHolder stored in its tag.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.cv_act_index_banner_item, parent, false);
				holder = new ViewHolder();
				holder.imgBanner = (ImageView) itemView
						.findViewById(R.id.img_banner);
				// 将item控件加到ViewHolder类管理的控件池中，便于控件复用
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			if (bannerlist != null && bannerlist.size() > 0) {
				// The modulo keeps the index in range, e.g. position 5 with 3 banners shows banner
				// 2.
				final int idx = position % bannerlist.size();
				CtImageHelper.loadImageUrlToView(mContext, holder.imgBanner,
						TypeUtil.ObjectToString(bannerlist.get(idx).get("图片")));

				// The link is captured per bind, and the click listener is replaced each time, so
				// a recycled view opens the banner it now shows. An empty "操作" value makes the
				// click do nothing.
				final String link = TypeUtil.ObjectToString(bannerlist.get(idx)
						.get("操作"));
				holder.imgBanner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!TextUtils.isEmpty(link))
							CtUrlHelper.gotoURL(mContext, v, link);
					}
				});
			} else {
				final int idx = position % imgFiles.length;
				holder.imgBanner.setImageResource(imgFiles[idx]);
			}

			return itemView;
		}

		public final class ViewHolder {
			public ImageView imgBanner;
		}

	}

	// 获取广告栏数据
	void getAdBannerData() {

		// Acts only when the response has a non-null, non-empty "itemlist". Errors and cancels are
		// ignored, so the fallback banner stays in place.
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void onDataLoaded(CvHelper cvh) {

				if (cvh.getCurrentDataMap().get("itemlist") != null) {
					// 获取数据
					bannerlist = TypeCasts.CastToList_SO(cvh
							.getCurrentDataMap().get("itemlist"));

					// The dots are resized before the adapter is notified, then reset to 0 so the
					// indicator matches the refreshed first page.
					if (bannerlist != null && bannerlist.size() > 0) {
						mPageIndicatorOther.setDotCount(bannerlist.size());
						photoSwipeAdapter.notifyDataSetChanged();
						setActivePage(0);
					}
				}
			}

			@Override
			public void onDataError(String msg) {
			}

			@Override
			public void onDataCanceled() {
			}

			@Override
			public void afterFetchData() {
			}
		};

		// The post body is empty; the request parameters travel in the query fragment
		// "&reqType=1&position=0".
		Map<String, Object> postDataMap = new HashMap<String, Object>();

		// 1000L * 3600 * 24 is 86,400,000 ms, one day, passed alongside the loading message.
		CvHelper.subMitData2(this, AdBannerHelper.AdBannerListCvId, 1, "&reqType=1&position=0",
				postDataMap, "正在加载..", 1000L * 3600 * 24, evt);
	}
}
