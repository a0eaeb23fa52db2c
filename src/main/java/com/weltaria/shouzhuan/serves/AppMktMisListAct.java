/*
 * Shows a paged list of app-market missions fetched through CvHelper, marks each mission whose
 * package is already installed on the device, and lets the user load further pages or reload from
 * the first page. doInit and refreshData build the same request parameters from the intent extras
 * plus a fixed mission-type query, and both configure the shared cvHelper. afterDataLoaded copies
 * the paging counters and item list out of the response, and initUI reads them to choose between
 * the list and the empty view. Load-more posts a "page=next" request whose items are appended to
 * itemList. afterLoad then turns paging on or off by comparing pageIndex with pageCount.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppMktMisListAct extends CvActivity implements
		XListView.IXListViewListener {
	// 列表实现
	private XListView mlistView;
	private List itemList; // 列表数据
	/**
	 * Sent in the parameter map and passed to subMitData, so the first load and load-more both
	 * query the same view.
	 */
	private int cvId = MissionHelper.AppMktMisListCvId; // 应用市场的cvId
	/**
	 * Fixed at 1 and sent with every request.
	 */
	private int itemId = 1;
	/**
	 * Paging is enabled only while pageIndex < pageCount, e.g. pageIndex 2 of pageCount 3 allows
	 * another page, while 3 of 3 does not.
	 */
	private int pageCount = 0; // 总共的页数
	private int pageIndex = 0; // 当前是第几页
	private int curPageSize = 0; // 当前页的记录条数
	private int listSize = 0; // 总共的记录条数
	/**
	 * Searched by checkInstall as a comma-separated list of package names; it is only assigned in
	 * doInit.
	 */
	String installs;
	private RadioGroup rg_mis;
	boolean bRefreshData = true;

	@Override
	public void doInit() {
		// Every extra is turned into a string, so any key the caller passed goes through to the
		// request unchanged.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			Set<String> keys = b.keySet();
			for (String key : keys) {
				parMap.put(key, TypeUtil.ObjectToString(b.get(key)));
			}
		}

		cvHelper = new CvHelper();
		// The caller's own extraParams are appended after the fixed query and refresh=1, giving
		// "&reqType=18&addparam=WMCV_ENNAME:appmktmislist&refresh=1" followed by the caller's
		// text.
		String extraParams = getMisTypeParam() + "&refresh=" + 1;
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}

		parMap.put("extraParams", extraParams);
		// Put after the extras are copied, so these values replace any extras with the same names.
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		this.cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(this.cvHelper, this, parMap);

		// Read only once, so packages installed while this screen stays open are not marked by
		// later refreshes or load-more.
		installs = WeShareApp.getInstallPkgList(this);

	}

	@Override
	public void afterDataLoaded() {
		// With no response map, the paging fields and list keep their earlier values.
		if (cvHelper.getCurrentDataMap() != null) {
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"listSize"));
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get(
					"itemlist"));
			// Installed packages are marked before the list is bound, as on load-more.
			checkInstall(itemList);
		}
	}

	/**
	 * Sets "已安装" to "1" on each item whose "包名" is a whole entry of installs. Both the list and
	 * the name are wrapped in commas, so installs "a.b,c.d" matches "c.d" but not "c".
	 */
	void checkInstall(List datalist) {
		if (datalist == null || datalist.isEmpty())
			return;
		for (int i = 0; i < datalist.size(); i++) {
			Map<String, String> data = TypeCasts.CastToMap_SS(itemList.get(i));
			String pkgname = data.get("包名");
			if (!TextUtils.isEmpty(pkgname)) {
				if (("," + installs + ",").indexOf("," + pkgname + ",") >= 0) {
					data.put("已安装", "1");
				}
			}
		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("推荐应用列表");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);

		mlistView = (XListView) this.findViewById(R.id.ct_field_itemlist);

		RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
		// A null or empty list hides the list view and shows the no-data layout instead.
		if (itemList == null || itemList.size() == 0) {
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		} else {
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}
		// Pull-to-refresh is off, and reloading is done through the title-bar button. onRefresh
		// only stops the indicator.
		mlistView.setPullRefreshEnable(false);
		mlistView.setXListViewListener(this);

		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}
	}

	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The global flag is removed before refreshing, so each time it is set to "1" the list
		// reloads once.
		if ("1".equals(UserApp.curApp().getGParamValue("RefreshList"))) {
			UserApp.curApp().removeGParam("RefreshList");
			refreshData();
		}
	}

	@Override
	public void afterListItemViewLoaded(int itemIndex, View itemView,
			ViewGroup parent, Map dataMap, String viewName) {
	}

	@Override
	public void doListItemClick(int itemIndex, View itemView, Map dataMap) {
	

		// A missing "最低版本" defaults to -1 before the version check.
		boolean isSupport = WeShareHelper.isSupportVersion(TypeUtil
				.ObjectToDoubleDef(dataMap.get("最低版本"), -1));
		if (!isSupport) {
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
		} else {
			String url = "act://MissionInfo/?" + "&itemId="
					+ dataMap.get("ID") + "&taskType="
					+ dataMap.get("任务类型");
			CtUrlHelper.gotoURL(this, itemView, url);
		}
	}

	// 刷新
	protected void refreshData() {
		Map<String, String> parMap = new HashMap<String, String>();
		// The caller's extras are read again, as in doInit.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			for (String key : b.keySet()) {
				parMap.put(key, TypeUtil.ObjectToString(b.get(key)));
			}
		}
		// Built the same way as in doInit, so a refresh sends refresh=1 with the caller's
		// extraParams again.
		String extraParams = getMisTypeParam() + "&refresh=" + 1;
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}

		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		this.cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(this.cvHelper, this, parMap);
		this.loadData(true);
	}

	// 加载更多
	public void getMoreData() {
		// Every callback except afterFetchData ends with afterLoad, which stops the load-more
		// indicator and resets paging.
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(AppMktMisListAct.this, "刷新被取消");
				afterLoad();
			}

			@Override
			public void onDataError(String error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppMktMisListAct.this);
				builder.setTitle("错误");
				builder.setMessage(error);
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
				// Items are appended only when itemList already exists and the response holds an
				// itemlist. Otherwise the paging counters are left unchanged.
				if (itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist") != null) {
					itemList.addAll((List<?>) cvh.getCurrentDataMap().get(
							"itemlist"));
					pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageCount"));
					pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("pageIndex"));
					curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("curPageSize"));
					listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap()
							.get("listSize"));

					checkInstall(itemList);
					BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				}
				afterLoad();
			}
		};
		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// Sends refresh=0 and page=next with an empty post map, so the next page is requested
		// instead of a reload.
		CvHelper.subMitData(this, cvId, itemId, getMisTypeParam()
				+ "&refresh=" + 0 + "&page=next", postDataMap, "正在加载..", evt);
	}

	@Override
	public void onRefresh() {
		mlistView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		getMoreData();
	}

	/**
	 * Stops both indicators and re-enables load-more only while pages remain, e.g. pageIndex 1 of
	 * pageCount 1 disables it.
	 */
	private void afterLoad() {
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}
	}

	/* 获取应用市场的URL参数 */
	private String getMisTypeParam() {
		return "&reqType=18&addparam=WMCV_ENNAME:appmktmislist";
	}

}
