/*
 * Shows a paged list of score records. doInit builds the request parameters, afterDataLoaded
 * copies the paging counters and the first page of rows out of cvHelper's current data map, and
 * afterCvLoaded builds the UI from them. More pages come from getMoreData, which is started either
 * by the list's own load-more callback or by dragging the enclosing ScrollView at its bottom, and
 * new rows are appended to the same itemList. afterLoad ends each fetch that finishes, is
 * cancelled or fails, and decides again whether another page may be requested. When the app-wide
 * RefreshList flag is "1", returning to the screen reloads everything.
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
import java.util.Set;

public class UserScoreListAct extends CvActivity implements XListView.IXListViewListener {
	private final int cvId = UserHisHelper.ScoreHisListCvId;
	private final int itemId = 1;
	private final int reqType = UserHisHelper.ScoreHisListTypeId;
	/**
	 * pageIndex and pageCount decide paging: another page may be requested only while pageIndex <
	 * pageCount, so page 2 of 3 enables load-more and page 3 of 3 disables it.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private int curPageSize = 0;
	private int listSize = 0;
	/**
	 * Later pages are appended to this list in place, so if the first load left it null, no later
	 * page is kept.
	 */
	private List itemList;
	private final String CVName="userscorelist";
	private XListView mlistView;
	private ScrollView mScrollView;
	
	
	
	@Override
	public void doInit() {
		// Every intent extra is copied as a string, which lets a caller pass its own extraParams;
		// these are appended after this screen's fixed parameters.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if (ext != null) {
			Set<String> set = ext.keySet();
			for (String k : set) {
				parMap.put(k,
						TypeUtil.ObjectToString(ext.get(k)));
			}
		}
		
		cvHelper = new CvHelper();//必须的
		// For example, an incoming extraParams of "&x=1" gives
		// "&reqType=<reqType>&refresh=1&addparam=WMCV_ENNAME:userscorelist&x=1".
		String extraParams="&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:"+CVName;
		if(parMap.get("extraParams")!=null)
			extraParams+=parMap.get("extraParams");
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		cvHelper.cacheExpireTm=0;//多久刷新页面
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
		
	}

	@Override
	public void afterDataLoaded() {
		// If the data map is missing, the previous counters and itemList stay untouched, so initUI
		// then shows the no-data layout when nothing was loaded before.
		if(cvHelper.getCurrentDataMap()!=null){
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));	
		}
	}
	
	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI(){
		//计算listView的高度
		baseHelper.init(this);
		baseHelper.title_view.setText("积分记录");
		mlistView = (XListView)findViewById(R.id.ct_field_itemlist);
		 RelativeLayout layout_no_data = (RelativeLayout)findViewById(R.id.no_data_layout);
		//如果itemlist的值为空
		if(itemList==null||itemList.size()==0){
			 mlistView.setVisibility(View.GONE);
			 layout_no_data.setVisibility(View.VISIBLE);
		}else{
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
			BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
		}
		
		// 自定义listView上拉加载
		mlistView.setPullRefreshEnable(false);
		mlistView.setXListViewListener(this);
		// Same rule as afterLoad, applied to the first page just loaded.
		if(pageIndex<pageCount){
			mlistView.setPullLoadEnable(true);
		}else{
			mlistView.setPullLoadEnable(false);
		}
		
		mScrollView =(ScrollView)findViewById(R.id.scrollView_data);
		// This listener watches drags on the ScrollView that holds the list and starts load-more
		// from there when the view is scrolled to its bottom.
		mScrollView.setOnTouchListener(new TouchListenerImpl());		
	}
	
	/**
	 * 根据ScrollView的拖动触发列表的刷新或加载更多
	 */
	private class TouchListenerImpl implements View.OnTouchListener {
        /**
         * The minimum downward travel in pixels needed for the top-of-scroll refresh; the bottom
         * check only needs deltaY below it.
         */
        final static int PULL_LOAD_MORE_DELTA = 50;
        /**
         * -1 means no position has been recorded yet; the first event of any kind sets it, so the
         * first MOVE delta starts from a real point.
         */
        float mLastY = -1;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
        	   if(mLastY == -1){
               	mLastY = motionEvent.getRawY();
               }

               switch (motionEvent.getAction())
               {
               case MotionEvent.ACTION_DOWN:
               	mLastY = motionEvent.getRawY();
                   break;
               case MotionEvent.ACTION_MOVE:
               	// A positive deltaY means the finger moved down since the previous event, in raw
               	// screen pixels.
               	final float deltaY = motionEvent.getRawY() - mLastY;
					mLastY = motionEvent.getRawY();
					int scrollY = view.getScrollY();
					int height = view.getHeight();
					int scrollViewMeasuredHeight = mScrollView.getChildAt(0).getMeasuredHeight();
               	if (scrollY == 0 && deltaY > PULL_LOAD_MORE_DELTA && mlistView.isEnablePullRefresh() && !mlistView.isPullRefreshing()){
               		mlistView.startRefresh();
               	}
               	// The view is at its bottom when scrollY plus height equals the child's measured
               	// height, e.g. 1200 + 800 == 2000. Any upward drag, or a downward one under 50,
               	// then starts load-more, unless pull-load is disabled or already running.
               	if (scrollY + height == scrollViewMeasuredHeight && deltaY < PULL_LOAD_MORE_DELTA && mlistView.isEnablePullLoad() && !mlistView.isPullLoading()){
               		mlistView.startLoadMore();
               		mlistView.resetFooterHeight();
               	}
                   break;
               default:
                   break;
               }
               // Returning false passes the event on to the ScrollView, so normal scrolling still
               // happens.
               return false;
        }
    }
	
	@Override
	public void afterListItemViewLoaded(int j, View vLI, ViewGroup parent,
			Map dataMap, String bindName) {
		
		
	}
	
	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	 @Override
	 protected void onResume(){
        super.onResume();
        //强制刷新页面
        if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
        	UserApp.curApp().removeGParam("RefreshList");
        	refreshData();
        }      
    }

	protected void refreshData() {
		//刷新数据
		loadData(true);
	}
	/**自定义列表 滚到末尾事件处理*/
	public void getMoreData(){
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void afterFetchData() {
				
			}
			@Override
			public void onDataCanceled() {
				UserApp.showToast(UserScoreListAct.this, "刷新被取消");
				afterLoad();
			}

			@Override
			public void onDataError(String msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserScoreListAct.this);
				builder.setTitle("错误");
				builder.setMessage(msg);
				
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
				afterLoad();
			}

			@Override
			public void onDataLoaded(CvHelper cvh) {
				//直接返回的数据
				//渲染到实际页面，或者直接取出数据保存下来
				if(itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist")!=null){
					itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));
					pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
					pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
					curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
					
					//告诉有数据修改
					BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
					//实时改变listView的高度
					BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
				}
				// afterLoad is also called from onDataCanceled and onDataError, so the list's
				// refresh and load-more states are stopped in all three cases.
				afterLoad();
				
			}
		};
		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// Unlike the initial request's refresh=1, this one carries refresh=0&page=next with an
		// empty post body; the result arrives through evt.
		CvHelper.subMitData(UserScoreListAct.this, cvId,
				itemId,
                "&reqType="+reqType+"&refresh=0&page=next",
				postDataMap, "正在加载..", evt);	
	}
	@Override
	public void onRefresh() {
		refreshData();
	}
	@Override
	public void onLoadMore() {
		getMoreData();
	}
	
	private void afterLoad(){
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		// The check uses the counters just updated by onDataLoaded, so reaching the last page
		// turns load-more off.
		if(pageIndex<pageCount){
			mlistView.setPullLoadEnable(true);
		}else{
			mlistView.setPullLoadEnable(false);
		}
	}
	
	
}
