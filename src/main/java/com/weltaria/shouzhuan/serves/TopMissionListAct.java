/*
 * Shows the top mission list, a screen that runs inside MainActGroup. doInit turns the intent
 * extras into request parameters, adds this list's reqType and view name, appends any extraParams
 * from the caller, and gives the data a one-minute cache. initUI sets a wide title and hides the
 * left title-bar area. Menu selections go to WeShareHelper first, and the back key goes to the
 * main activity group.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MissionHelper;

import java.util.HashMap;
import java.util.Map;

public class TopMissionListAct extends CvActivity {
	private int cvId = -1; //默认为未设置
	private final int itemId = 1;
	private final String viewName = "topmissionlist";
	private int reqType = MissionHelper.TopMissionListTypeId;
	
	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if(ext!=null){
			for(String key : ext.keySet()){
				parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
			}
		}
		// canFinish is turned off for this screen.
		this.canFinish=false;
		cvHelper = new CvHelper();
		String extraParams = "&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:topmissionlist";
		if(parMap.get("extraParams")!=null){
			extraParams +=parMap.get("extraParams"); //合并参数
		}
		
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		// 60*1000 = 60000 ms, so data newer than one minute is not fetched again.
		cvHelper.cacheExpireTm = 60*1000; //1分钟内不重新刷新
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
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
		baseHelper.title_view.setText("赚积分（1000积分=1元）");
		// 800 is a maximum width in pixels, which gives the long title room to show.
		baseHelper.title_view.setMaxWidth(800);
		baseHelper.left_layout.setVisibility(View.GONE);
	}
	
	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The shared main-menu handler runs first; the Activity's default handling is used only
		// when it does not handle the item.
		boolean isDone = WeShareHelper.onMainMenuItemSelected(this, featureId, item);
		if(!isDone){
			isDone = super.onMenuItemSelected(featureId, item);
		}
		return isDone;
	}
	
	@Override
	public void execBackKey() {
		((MainActGroup)UserApp.curApp().getMainAct()).execBackKey();
	}
}
