/*
 * Shows the user's missions as a paged list loaded through CvHelper, filtered by finished or
 * unfinished state. doInit builds the request parameters, afterDataLoaded copies the response's
 * paging counters and item list into fields, and afterCvLoaded then builds the title bar and the
 * list. Refresh (title button, pull or a global "RefreshList" flag seen on resume) clears and
 * refills the list, and load-more appends the next page. Both change the same itemList object in
 * place, notify the list view and end in afterLoad, which enables load-more only while pageIndex
 * is below pageCount.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.controls.XListView;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MyMissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMissionListAct extends CvActivity implements
		XListView.IXListViewListener {
	private int cvId = MyMissionHelper.MyMissionListCvId;// 对应cv配置中的id
	private int itemId = 1;// 对应cv配置中的id

	/**
	 * Rows of the list; stays null until a response carries an item list, and a refresh with no
	 * data map sets it back to null.
	 */
	private List itemList;
	/**
	 * Paging counters copied from each response; pageIndex against pageCount decides whether
	 * load-more is offered.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private int curPageSize = 0;
	private int listSize = 0;
	
	private XListView mlistView;
	
	//mission list type
	private int misListType = 0;

	/**
	 * Values of misListType that getMisTypeParam turns into the isfinish request parameter.
	 */
	public static final int UNFINISHED_MISSION = 0;
	public static final int FINISHED_MISSION = 1;
	
	@Override
	public void doInit() {
		// Every intent extra is copied as a string, so caller keys such as extraParams reach
		// CvHelper.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			for (String k : bd.keySet()) {
				Object obj = bd.get(k);
				parMap.put(k, TypeUtil.ObjectToString(obj));
			}
		}
		
		canFinish = false;
		
		cvHelper = new CvHelper();

		// Fixed parameters come first and caller extras follow; a caller extra "&x=1" gives
		// "...mymissionlist&isfinish=0&x=1".
		String extraParams = "&checklogin=1&reqType=20&refresh=1&addparam=WMCV_ENNAME:mymissionlist"+getMisTypeParam();
		
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		
		// Cache expiry of zero, against the hour the message detail screen uses.
		cvHelper.cacheExpireTm = 0;
		
		CvHelper.initCvHelperParams(cvHelper, this, parMap);

	}

	@Override
	public void afterDataLoaded() {
		// With no data map the fields keep their values (null list, zero counters), so initUI
		// shows the empty layout and leaves load-more off.
		if (cvHelper.getCurrentDataMap() != null) {
			pageCount = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
			pageIndex = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
			curPageSize = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
			listSize = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));

			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap()
					.get("itemlist"));
		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		// title
		baseHelper.init(this);
		baseHelper.title_view.setText("我的任务");
		
		
		// The right title button becomes a text refresh button with its image hidden.
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		baseHelper.left_layout.setVisibility(View.GONE);

		mlistView = (XListView) findViewById(R.id.ct_field_itemlist);
		RelativeLayout layout_no_data = (RelativeLayout) this
				.findViewById(R.id.no_data_layout);
		// A null or empty list hides the list view and shows the no-data layout instead.
		if (itemList == null || itemList.size() == 0) {
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		} else {
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}

		// Pull-down refresh is off, so refreshing comes from the title button or onResume, while
		// this listener still gets onLoadMore.
		mlistView.setPullRefreshEnable(false);
		mlistView.setXListViewListener(this);
		// Example: pageIndex 1 of pageCount 3 enables load-more; 3 of 3, or 0 of 0 when nothing
		// loaded, disables it.
		if (pageIndex >= pageCount) {
			mlistView.setPullLoadEnable(false);
		} else {
			mlistView.setPullLoadEnable(true);
		}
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
	public void doListItemClick(int position, View v, Map dataMap) {
		boolean isSupport = false;
		// A row without a 最低版本 value is checked with -1.
		isSupport = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(dataMap.get("最低版本"), -1));
		if(!isSupport){
			UserApp.showMessage(MyMissionListAct.this, "提示",
					"您的程序版本太低无法执行，请升级");
			return;
		}
		String tagData = "act://" + "MyMissionInfo" + "/?" + "&itemId="
				+ dataMap.get("ID")+"&taskType="+dataMap.get("任务类型");
		CtUrlHelper.gotoURL(this, v, tagData);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The flag is removed before reloading, so each time it is set to "1" it causes one
		// reload.
		String refreshFlag = UserApp.curApp().getGParamValue("RefreshList");
		if("1".equals(refreshFlag)){
			UserApp.curApp().removeGParam("RefreshList");
			this.loadData(true);
		}
	}
	
	/**
	 * Asks for the first page again with refresh=1 and the same isfinish filter; the callbacks
	 * below apply the result.
	 */
	protected void refreshData() {
		OnCvDataEvent evt = new OnCvDataEvent() {

			@Override
			public void onDataLoaded(CvHelper cvh) {
				// With no list bound (none was loaded, or the last refresh had no data), the screen
				// loads this request itself, which draws it and binds a new list.
				if (itemList == null) {
					cvHelper.extraParams = cvh.extraParams;
					loadData(true);
					return;
				}
				// Cleared in place rather than replaced, so the list view keeps the object it was
				// given.
				itemList.clear();
				if (cvh.getCurrentDataMap() != null) {
					if (cvh.getCurrentDataMap().get("itemlist") != null) {
						itemList.addAll((List) cvh.getCurrentDataMap().get(
								"itemlist"));
					}

					pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageCount"));
					pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageIndex"));
					curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("listSize"));
				} else {
					pageCount = 0;
					pageIndex = 0;
					curPageSize = 0;
					listSize = 0;
					itemList = null;
				}

				RelativeLayout layout_no_data = (RelativeLayout) MyMissionListAct.this
						.findViewById(R.id.no_data_layout);
				if (itemList == null || itemList.size() == 0) {
					mlistView.setVisibility(View.GONE);
					layout_no_data.setVisibility(View.VISIBLE);
				} else {
					mlistView.setVisibility(View.VISIBLE);
					layout_no_data.setVisibility(View.GONE);
				}

				// Needed after changing itemList in place, or the list view keeps drawing the old
				// rows.
				BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				// Runs on every outcome so the list's refresh and load-more indicators always
				// stop.
				afterLoad();
			}

			@Override
			public void onDataError(String msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyMissionListAct.this);
				builder.setTitle("错误");
				builder.setMessage(msg);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
				afterLoad();
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(MyMissionListAct.this, "刷新被取消");
				afterLoad();
			}

			@Override
			public void afterFetchData() {
			}
		};

		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// Same as doInit's parameters, without checklogin and without the caller's extras.
		String extraParams = "&reqType=20&refresh=1&addparam=WMCV_ENNAME:mymissionlist"+getMisTypeParam();
		CvHelper.subMitData(this, cvId,
				itemId, extraParams, postDataMap, "正在刷新..",
				evt);
	}

	/**
	 * Asks for page=next with refresh=0; the counters in the response replace the local ones.
	 */
	public void getMoreData() {
		OnCvDataEvent evt = new OnCvDataEvent() {

			@Override
			public void onDataLoaded(CvHelper cvh) {
				// Appends only when a list is already bound and the response has rows; otherwise
				// nothing changes except afterLoad.
				if (itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist") != null) {
					itemList.addAll((List) cvh.getCurrentDataMap().get(
							"itemlist"));

					pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageCount"));
					pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageIndex"));
					curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("listSize"));

					BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				}
				afterLoad();
			}

			@Override
			public void onDataError(String msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyMissionListAct.this);
				builder.setTitle("错误");
				builder.setMessage(msg);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				builder.show();
				afterLoad();
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(MyMissionListAct.this, "刷新被取消");
				afterLoad();
			}

			@Override
			public void afterFetchData() {
			}
		};

		Map postDataMap = new HashMap<String, Object>();
		CvHelper.subMitData(this, cvId,
				itemId, "&reqType=20&refresh=0"+getMisTypeParam()
						+ "&page=next", postDataMap, "正在加载..", evt);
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
	 * Stops both indicators and sets load-more from the counters as they stand after the last
	 * response.
	 */
	private void afterLoad() {
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		if (pageIndex >= pageCount) {
			mlistView.setPullLoadEnable(false);
		} else {
			mlistView.setPullLoadEnable(true);
		}
	}
	
	/**
	 * A misListType that matches neither constant gives an empty string, so no isfinish filter is
	 * sent.
	 */
	private String getMisTypeParam() {
		String params = "";
		if (misListType == UNFINISHED_MISSION) {
			params = "&isfinish=0";
		} else if(misListType == FINISHED_MISSION){
			params = "&isfinish=1";
		}
		return params;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean isDone = false;
		// The app's main menu handler gets the item first; the base class sees it only if that
		// returns false.
		isDone = WeShareHelper.onMainMenuItemSelected(this, featureId, item);
		if (!isDone) {
			// 基类判断
			isDone = super.onMenuItemSelected(featureId, item);
		}
		return isDone;
	}

	/**
	 * Back is handed to the main activity, which is cast to MainActGroup.
	 */
	@Override
	public void execBackKey() {
		((MainActGroup) UserApp.curApp().getMainAct()).execBackKey();
	}
}
