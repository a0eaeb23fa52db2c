/*
 * Shows one mission's details and runs it through MisActionExec. doInit builds the request from
 * the intent extras, and afterDataLoaded reads the flow list, task type, action name, finish flag
 * and minimum version from the data map. An executor is created only for an unfinished mission.
 * initUI sets the execute button and either auto-runs the mission once or checks its result.
 * onResume reloads when the global RefreshInfo flag is set, and rechecks the executor.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MyMissionHelper;
import com.weltaria.shouzhuan.mission.MisActionExec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyMissionInfoAct extends CvActivity {
	
	private int cvId = MyMissionHelper.MyMissionInfoCvId;
	private String taskType = null;
	private List<?> flowList = null;
	private String viewName = null;
	private MisActionExec misActionExec;
	private String opName = null;
	/**
	 * "1", from the extras, makes initUI execute the mission once; it is cleared afterwards.
	 */
	private String autoexc = "";
	String isFinish = null;
	private boolean isSupport = false;

	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = getIntent().getExtras();
		if (ext != null) {
			Set<String> keySet = ext.keySet();
			for (String k : keySet) {
				parMap.put(k, TypeUtil.ObjectToString(ext.get(k)));
			}
			
		}
		// This extras value is replaced by the server's "任务类型" value in afterDataLoaded.
		taskType = parMap.get("taskType");		
		autoexc = parMap.get("autoexc");
		this.cvHelper = new CvHelper();
		viewName = "mymission";
		String extraParams = "&checklogin=1&reqType=" + cvId + "&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) extraParams = extraParams + parMap.get("extraParams");
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		
		cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
		
	}

	@Override
	public void afterDataLoaded() {
		if (cvHelper.getCurrentDataMap() != null) {
			flowList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("flowlist"));
			taskType = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("任务类型"));
			opName = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("操作名称"));
			isFinish = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("是否完成"));
			// A finished mission gets no executor, so every later execute and checkRes call is
			// skipped.
			if ("1".equals(isFinish)) {
				misActionExec = null;
			} else {
				misActionExec = new MisActionExec(this, cvHelper.getCurrentDataMap());
			}
			// A missing "最低版本" becomes -1 before isSupportVersion checks it.
			isSupport = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(cvHelper.getCurrentDataMap().get("最低版本"), -1));
		}		
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}
	
	private void initUI() {
		// Without a data map, only an error message is shown and no view is set up.
		if (cvHelper.getCurrentDataMap() == null) {
			UserApp.showMessage(this, "错误", "数据加载失败");
			return;
		}

		baseHelper.init(this);
		baseHelper.title_view.setText("任务详情");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyMissionInfoAct.this.loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		
		ListView mlistView = (ListView) findViewById(R.id.ct_field_flowlist);
		// The list shows only when it has rows, and its height is set from its children.
		if (flowList != null && flowList.size() != 0) {
			mlistView.setVisibility(View.VISIBLE);
			BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
		} else {
			mlistView.setVisibility(View.GONE);
		}		
		

		// Finished missions hide the button. Only a supported version with task type "001" or
		// "002" shows the action name; every other case shows "无法执行任务".
		if ("1".equals(isFinish)) {
			((Button) findViewById(R.id.btn_exec)).setVisibility(View.GONE);
		} else if (isSupport) {
			if ("001".equals(taskType) || "002".equals(taskType)) {
				((Button) findViewById(R.id.btn_exec)).setText(opName);	
			} else {
				((Button) findViewById(R.id.btn_exec)).setText("无法执行任务");
			}
		} else {
			((Button) findViewById(R.id.btn_exec)).setText("无法执行任务");
		}
		// Clearing autoexc means later initUI calls, such as after a refresh, only check the
		// result instead of executing again.
		if ("1".equals(autoexc) && misActionExec != null) {
			misActionExec.execute();
			autoexc = "";
		} else {
			if(misActionExec != null) {
				misActionExec.checkRes();
			}
		}
	}


	@Override
	public void doViewClick(View v) {
		if (v.getId() == R.id.btn_exec) {
			doExecMission();
		} else {
			super.doViewClick(v);
		}
	}
	
	void doExecMission() {
		if (!isSupport) {
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行该任务，请升级");
		}else if (!NetUserApp.curApp().isLoggedIn()) {
			// Both flags are set before login; this class only consumes RefreshInfo, in onResume.
			UserApp.curApp().setGParamValue("RefreshInfo", "1");
			UserApp.curApp().setGParamValue("RefreshList", "1");
			BaseActivityHelper.showLogin(this);
		} else {
			if(misActionExec != null) {
				misActionExec.execute();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// The flag is removed before reloading, so one login triggers one reload.
		boolean rlist = "1".equals(UserApp.curApp().getGParamValue("RefreshInfo"));
		if (rlist) {
			UserApp.curApp().removeGParam("RefreshInfo");
			loadData(true);
		}
		// Runs on every resume while an executor exists.
		if(misActionExec != null) {
			misActionExec.checkRes();
		}
	}
}
