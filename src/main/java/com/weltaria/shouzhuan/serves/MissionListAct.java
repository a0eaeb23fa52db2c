/*
 * An Android screen that lists missions fetched through CvHelper, with three radio buttons (hot,
 * app, other) that change the request's orderby and tasktype parameters. doInit builds the request
 * parameters from the intent extras. afterDataLoaded copies the paging fields and item list from
 * the loaded data map, and afterCvLoaded then wires the title bar, list and radio group.
 * refreshData replaces the list's contents in place, while getMoreData appends the next page. Both
 * end in afterLoad, which stops the list's spinners and offers pull-to-load only while pageIndex
 * is below pageCount.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissionListAct extends CvActivity implements XListView.IXListViewListener {
	/**
	 * List-type codes held in misListType. getMisTypeParam maps each one to its query suffix, and
	 * any other value gives an empty suffix.
	 */
	public static final int HOT_MISSION = 0;
	public static final int APK_MISSION = 1;
	public static final int OTHER_MISSION = 99;
	private int cvId = MissionHelper.MissionListCvId;
	private int itemId = 1;
	private XListView mlistView;
	/**
	 * Raw list of item maps. refreshData clears and refills this same object, and sets it to null
	 * when a refresh returns no data map, which sends the next refresh through loadData.
	 */
	private List itemList;
	/**
	 * Paging state from the last response. Only pageIndex and pageCount are read here, to decide
	 * whether pull-to-load is offered.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private int curPageSize = 0;
	private int listSize = 0;
	private int misListType = HOT_MISSION;
	private RadioGroup rg_mis;
	/**
	 * When false, the next check change on the radio group skips the reload and resets the flag to
	 * true, so exactly one check made from code is ignored.
	 */
	boolean bRefreshData = true;

	@Override
	public void doInit() {
		// Every intent extra is copied as a string. An extra named extraParams is appended after
		// the fixed request string rather than replacing it.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if (ext != null) {
			for (String k : ext.keySet()) {
				parMap.put(k, TypeUtil.ObjectToString(ext.get(k)));
			}
		}

		cvHelper = new CvHelper();
		// The fixed request plus the filter suffix. With the default HOT_MISSION type this ends in
		// &orderby=orderno.
		String extraParams = "&reqType=10&refresh=1&addparam=WMCV_ENNAME:missionlist" + getMisTypeParam();
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		// If the data map is null, the paging fields keep their zero defaults and itemList stays
		// null, so initUI shows the empty-state layout.
		if (cvHelper.getCurrentDataMap() != null) {
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap()
					.get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"listSize"));
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap()
					.get("itemlist"));
		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("官方推荐任务");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		mlistView = (XListView) findViewById(R.id.ct_field_itemlist);
		RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
		if (itemList == null || itemList.size() == 0) {
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		} else {
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}
		// Pull-down refresh is off. Reloads come from the title-bar button, the radio group or
		// onResume.
		mlistView.setPullRefreshEnable(false);
		mlistView.setXListViewListener(this);
		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}
		
		rg_mis = (RadioGroup) findViewById(R.id.rg_mis);
		rg_mis.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that matches none of the three buttons keeps the current type but
				// still refreshes.
				if (bRefreshData){
					if (checkedId == R.id.rb_mis_app){
						misListType = APK_MISSION;
					}else if (checkedId == R.id.rb_mis_normal){
						misListType = OTHER_MISSION;
					}else if (checkedId == R.id.rb_mis_hot){
						misListType = HOT_MISSION;
					}
					refreshData();
				}
				bRefreshData = true;
				
			}
		});
		// Runs after the listener is attached, so checking the current type's button is swallowed
		// by bRefreshData instead of firing a second request.
		initMisChecked();
	}


	private void initMisChecked() {
		// Checking a button from code must not trigger a reload
		bRefreshData = false;
		if (misListType == APK_MISSION){
			RadioButton mis = (RadioButton) findViewById(R.id.rb_mis_app);
			mis.setChecked(true);
		}else if (misListType == OTHER_MISSION){
			RadioButton mis = (RadioButton) findViewById(R.id.rb_mis_normal);
			mis.setChecked(true);
		}else if (misListType == HOT_MISSION){
			RadioButton mis = (RadioButton) findViewById(R.id.rb_mis_hot);
			mis.setChecked(true);
		}
	}
	


	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	@Override
	public void afterListItemViewLoaded(int position, View ItemView,
			ViewGroup parent, Map dataMap, String bandName) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen can set the global RefreshList parameter to "1" to ask for a reload on
		// return. It is removed first so the reload happens once.
		if ("1".equals(UserApp.curApp().getGParamValue("RefreshList"))) {
			UserApp.curApp().removeGParam("RefreshList");
			refreshData();
		}
	}

	@Override
	public void doListItemClick(int position, View v, Map dataMap) {

		// ObjectToDoubleDef is given -1 as its fallback for the 最低版本 value before the version
		// check.
		boolean isSupport = WeShareHelper.isSupportVersion(TypeUtil
				.ObjectToDoubleDef(dataMap.get("最低版本"), -1));
		if (!isSupport) {
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
		} else {
			String url = "act://MissionInfo/?&itemId=" + dataMap.get("ID")
					+ "&taskType=" + dataMap.get("任务类型");
			CtUrlHelper.gotoURL(this, v, url);
		}
	}

	protected void refreshData() {
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void onDataCanceled() {
				UserApp.showToast(MissionListAct.this, "刷新被取消");
				// Every callback ends in afterLoad, so the list's spinners stop whatever the
				// outcome.
				afterLoad();
			}

			@Override
			public void onDataError(String msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MissionListAct.this);
				builder.setTitle("错误");
				builder.setMessage(msg);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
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
				// With no list bound (none was loaded, or the last refresh had no data), the screen
				// loads this request itself, which draws it and binds a new list.
				if (itemList == null) {
					cvHelper.extraParams = cvh.extraParams;
					loadData(true);
					return;
				}
				// The list is cleared and refilled in place, so the list view sees the new rows
				// when notified below.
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
					curPageSize = TypeUtil.ObjectToInt(cvh
							.getCurrentDataMap().get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("listSize"));
				}else {
					// A refresh with no data map drops the list to null, so the next refresh takes
					// the loadData path above.
					pageCount = 0;
					pageIndex = 0;
					curPageSize = 0;
					listSize = 0;
					itemList = null;
				}
				RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
				if (itemList == null || itemList.size() == 0) {
					mlistView.setVisibility(View.GONE);
					layout_no_data.setVisibility(View.VISIBLE);
				} else {
					mlistView.setVisibility(View.VISIBLE);
					layout_no_data.setVisibility(View.GONE);
				}
				BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				afterLoad();
			}

			@Override
			public void afterFetchData() {
			}
		};
		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// This is the request from doInit, rebuilt with the current filter type so a radio switch
		// changes the query. Intent-supplied extraParams are not added here.
		String extraParams = "&reqType=10&refresh=1&addparam=WMCV_ENNAME:missionlist" + getMisTypeParam();
		CvHelper.subMitData(MissionListAct.this, cvId, itemId, extraParams,
				postDataMap, "正在刷新..", evt);
	}

	public void getMoreData() {
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void onDataCanceled() {
				UserApp.showToast(MissionListAct.this, "刷新被取消");
				afterLoad();
			}

			@Override
			public void onDataError(String msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MissionListAct.this);
				builder.setTitle("错误");
				builder.setMessage(msg);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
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
				// A page is appended only when a list is already held and the response carries an
				// item list. Otherwise the paging fields stay unchanged and only afterLoad runs.
				if (itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist") != null) {
					itemList.addAll((List) cvh.getCurrentDataMap().get(
							"itemlist"));
					pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageCount"));
					pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageIndex"));
					curPageSize = TypeUtil.ObjectToInt(cvh
							.getCurrentDataMap().get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("listSize"));
					BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				}
				afterLoad();
			}

			@Override
			public void afterFetchData() {
			}
		};
		Map postDataMap = new HashMap();
		// refresh=0 together with page=next asks for the following page under the current filter.
		CvHelper.subMitData(MissionListAct.this, cvId, itemId, "&reqType=10&refresh=0" + getMisTypeParam() + "&page=next",
				postDataMap, "正在加载..", evt);

	}

	@Override
	public void onRefresh() {
		// Pull-down refresh is disabled, so this only resets the header state.
		mlistView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		getMoreData();
	}

	private void afterLoad() {
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		// For example, pageIndex 1 of pageCount 3 keeps load-more on, and once pageIndex reaches 3
		// it turns off.
		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}
	}
	
	/**
	 * Query suffix for the current filter: hot missions sort by orderno, app missions sort by id
	 * with tasktype 001, and other missions sort by id with the listed tasktype codes.
	 */
	private String getMisTypeParam(){
		String params = "";
		if (misListType == HOT_MISSION){
			 params = "&orderby=orderno";
		}else if (misListType == APK_MISSION){
			params = "&orderby=id&tasktype=001";
		}else if (misListType == OTHER_MISSION){
			params = "&orderby=id&tasktype=002,003,004,005,006,007,008,099";
		}
		return params;
	}
}
