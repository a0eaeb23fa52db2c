/*
 * Shows a paged list of app missions loaded through CvHelper, in one of two modes picked by a
 * radio group: recommended app missions or the user's own missions. getMisTypeParam turns the
 * current mode into request parameters, and doInit and refreshData both merge these with the
 * launching intent's extras. After each load, the paging counters are read and rows whose package
 * appears in the installed-package list are marked. getMoreData posts a request for the next page,
 * appends it to itemList, and afterLoad updates the load-more control from pageIndex and
 * pageCount. onResume reloads when the app-wide "RefreshList" flag is "1", and removes the flag
 * first.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkMisListAct extends CvActivity implements XListView.IXListViewListener {

	private int cvId = MissionHelper.ApkMissionListCvId;
	private int itemId = 1;
	private XListView mlistView;
	/**
	 * Paging state comes from the server map; load-more stays enabled while pageIndex is below
	 * pageCount.
	 */
	private int pageCount = 0;
	private int pageIndex = 0;
	private int curPageSize = 0;
	private int listSize = 0;
	/**
	 * Later pages are appended into this same list by getMoreData.
	 */
	private List itemList;

    public static final int MYAPP_MISSION = 0;
    public static final int APK_MISSION = 1;

	private int misListType = APK_MISSION;// 任务类型 0,我的任务，1,应用任务列表

	private RadioGroup rg_mis;

	@Override
	public void doInit() {

		Map<String, String> parMap = new HashMap<String, String>();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Every extra is copied as a string. A caller's "extraParams" is appended after the
			// mode parameters, so APK mode with "&x=1" gives
			// "&reqType=16&addparam=WMCV_ENNAME:apkmislist&orderby=id&tasktype=001&refresh=1&x=1".
			for (String k : bundle.keySet()) {
				parMap.put(k, TypeUtil.ObjectToString(bundle.get(k)));
			}
		}
		cvHelper = new CvHelper();
		String extraParams = this.getMisTypeParam() + "&refresh=1";
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));

        cvHelper.cacheExpireTm = 0;

		CvHelper.initCvHelperParams(cvHelper, this, parMap);

        // The installed-package string is fetched once per screen and reused by every checkInstall
        // call.
        installs = WeShareApp.getInstallPkgList(this);
	}

	@Override
	public void afterDataLoaded() {
		if (cvHelper.getCurrentDataMap() != null) {

			pageCount = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
			pageIndex = TypeUtil
					.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));

            checkInstall(itemList);
		}

	}

    String installs ;
    /**
     * Only APK_MISSION rows are marked. Both sides are wrapped in commas so only whole entries
     * match: with installs "a.b,c.d", package "c.d" matches ",c.d," but package "b" does not.
     */
    void checkInstall(List datalist){
		if(misListType ==APK_MISSION &&  datalist!=null &&!datalist.isEmpty()) {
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

		// The no-data layout is chosen only from the first load; appended pages do not toggle it.
		mlistView = (XListView) findViewById(R.id.ct_field_itemlist);

		RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
		if (itemList == null || itemList.size() == 0) {
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		}else{
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}

		mlistView.setPullRefreshEnable(false);
		mlistView.setXListViewListener(this);
		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}

		rg_mis= (RadioGroup)findViewById(R.id.rg_mis);

		rg_mis.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// bRefreshData swallows exactly one change event, the one caused by
				// initMisChecked, and re-arms itself; user changes after that switch the mode and
				// reload.
				if(bRefreshData) {
					if (checkedId == R.id.rb_mis_app) {
						misListType = APK_MISSION;
					} else if (checkedId == R.id.rb_my_app) {
						misListType = MYAPP_MISSION;
					}

					refreshData();
                }else
					bRefreshData = true;

			}
		});

		initMisChecked();
	}

	boolean bRefreshData=true;
	private void initMisChecked() {
		// the programmatic check below must not trigger a reload
		bRefreshData = false;
		if (misListType == APK_MISSION) {
			RadioButton rb_mis_app = (RadioButton) findViewById(R.id.rb_mis_app);
			rb_mis_app.setChecked(true);
		} else if (misListType == MYAPP_MISSION) {
			RadioButton rb_my_app = (RadioButton) findViewById(R.id.rb_my_app);
			rb_my_app.setChecked(true);
		}
	}

	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ("1".equals(UserApp.curApp().getGParamValue("RefreshList"))) {
			UserApp.curApp().removeGParam("RefreshList");
			refreshData();
		}
	}

	@Override
	public void afterListItemViewLoaded(int position, View ItemView,
			ViewGroup parent, Map dataMap, String bandName) {
	}

	@Override
	public void doListItemClick(int position, View v, Map dataMap) {
		// A missing minimum version defaults to -1 before the support check; unsupported rows show
		// a message and do not navigate.
		boolean isSupport = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(dataMap.get("最低版本"),-1));
		if(!isSupport){
			UserApp.showMessage(this,"提示","您的程序版本太低无法执行，请升级");
			return;
		}

		String url = "";
        if(misListType==APK_MISSION){
            url = "act://MissionInfo/?&itemId=" + dataMap.get("ID") + "&taskType=" + dataMap.get("任务类型");
            // In APK mode, a row marked installed by checkInstall is not opened.
            if(dataMap.get("已安装")!=null)
				return;
        }else if(misListType==MYAPP_MISSION)
            url = "act://MyMissionInfo/?&itemId=" + dataMap.get("ID") + "&taskType=" + dataMap.get("任务类型");
		CtUrlHelper.gotoURL(this,v,url);

	}

	/**
	 * The parameters are rebuilt with the current misListType, so a mode switch takes effect on
	 * this reload.
	 */
	protected void refreshData(){
		Map<String, String> parMap = new HashMap<String, String>();
		// The caller's extras are read again, as in doInit.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			for (String k : bundle.keySet()) {
				parMap.put(k, TypeUtil.ObjectToString(bundle.get(k)));
			}
		}
		String extraParams = this.getMisTypeParam() + "&refresh=1";
		if(parMap.get("extraParams")!=null){
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams",extraParams);
		parMap.put("cvId",Integer.toString(cvId));
		parMap.put("itemId",Integer.toString(itemId));

        cvHelper.cacheExpireTm =0L;

		CvHelper.initCvHelperParams(cvHelper, this, parMap);
		this.loadData(true);
	}


	public void getMoreData() {
		// Every callback ends in afterLoad so the list's loading indicators always stop, whether
		// the load succeeds, fails or is cancelled.
		OnCvDataEvent evt = new OnCvDataEvent() {
			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataLoaded(CvHelper cvh) {
				// Rows are appended only when both the current list and the returned item list
				// exist; the counters are then replaced and the new rows are marked before the
				// list is redrawn.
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
                    checkInstall(itemList);
					BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
				}
				afterLoad();
			}

			@Override
			public void onDataError(String errcode) {
                AlertDialog.Builder b = new AlertDialog.Builder(ApkMisListAct.this);
                b.setTitle("错误");
                b.setMessage(errcode);
                b.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                b.show();
				afterLoad();
			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(ApkMisListAct.this,"刷新被取消");
				afterLoad();
			}
		};
		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// refresh=0 with page=next asks for the following page of the same mode; the post map is
		// empty.
		CvHelper.subMitData(this, cvId, itemId, getMisTypeParam() + "&refresh=0" + "&page=next", postDataMap, "正在加载..", evt);
	}

	// listView_相关
	@Override
	public void onRefresh() {
		// Pull-to-refresh is disabled in initUI, so this only stops the indicator; reloading goes
		// through the title-bar button.
		mlistView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		getMoreData();
	}

	private void afterLoad() {
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		// With pageIndex 2 of pageCount 3 load-more stays on, and at 3 of 3 it turns off.
		if (pageIndex < pageCount) {
			mlistView.setPullLoadEnable(true);
		} else {
			mlistView.setPullLoadEnable(false);
		}
	}

	private String getMisTypeParam() {
		String params = "";
		// Both modes use the same view name and tasktype 001 but a different reqType, and only APK
		// mode orders by id; any other type yields an empty string.
		if (misListType == APK_MISSION)
			params = "&reqType=16&addparam=WMCV_ENNAME:apkmislist" + "&orderby=id&tasktype=001";
		else if (misListType == MYAPP_MISSION)
			params = "&reqType=20&addparam=WMCV_ENNAME:apkmislist" + "&tasktype=001";
		return params;
	}

}
