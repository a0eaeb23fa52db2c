/*
 * Detail screen for one ads-wall task, built on the CvActivity load cycle. doInit turns the intent
 * extras into request parameters for cvHelper. afterDataLoaded pulls the wall id, type, minimum
 * version and title from the loaded map, and afterCvLoaded builds the UI. The start button runs
 * checkStartMission, which checks version support, readiness and the city blacklist in that order.
 * Earned points collect in addScore and are submitted by doUpdateScore, which shows progress and
 * dialogs, or by doUpdateScoreBack, which shows only thread-safe toasts. initAdsWall and
 * refreshScore are empty here.
 */
package com.weltaria.shouzhuan.adswall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.AdsWallHelper;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;

public class AdsWallInfoAct extends CvActivity {
	protected int cvId = AdsWallHelper.AdsWallInfoCvId;
	protected String adsWallType = null;
	protected String adsWallId = null;
	protected String viewName = null;
	protected String adsWallTitle = null;
	/**
	 * Set only by afterDataLoaded; it stays false when loading yields no data.
	 */
	protected boolean isSupport = false;
	String details = "<font color='#0082D6'>"
			+ "【温馨提示】应用使用过程中，如果遇到需要发短信验证请取消。应用内涉及收费关卡、收费道具，请勿轻易购买，由此产生的费用需用户自理。"
			+ "</font>";

	protected Button btn_start = null;
	/**
	 * This class never sets it to true; only checkStartMission reads it.
	 */
	protected boolean bAdsWallReady = false;
	/**
	 * Points waiting to be submitted. Both update methods take this value and reset it to 0.
	 */
	protected int addScore = 0;

	@Override
	public void doInit() {

		// Every extra is converted to a string so it can be passed on as a request parameter.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if (ext != null) {
			for (String key : ext.keySet()) {
				parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
			}
		}
		cvHelper = new CvHelper();
		viewName = "adswall";
		String extraParams = "&checklogin=1&reqType=31"
				+ "&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) {
			// A caller-supplied extraParams is appended after the fixed parameters; it does not
			// replace them.
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);

	}

	@Override
	public void afterDataLoaded() {
		if (cvHelper.getCurrentDataMap() != null) {
			this.adsWallId = TypeUtil.ObjectToString(cvHelper
					.getCurrentDataMap().get("积分墙ID"));
			this.adsWallType = TypeUtil.ObjectToString(cvHelper
					.getCurrentDataMap().get("积分墙类型"));
			this.isSupport = WeShareHelper.isSupportVersion(TypeUtil
					.ObjectToDoubleDef(cvHelper.getCurrentDataMap().get("最低版本"),
							-1));
			this.adsWallTitle = TypeUtil.ObjectToString(cvHelper
					.getCurrentDataMap().get("标题"));
		}
	}

	@Override
	public void afterCvLoaded() {

		initUI();
	}

	protected void initUI() {
		// Returning here skips the baseHelper setup and leaves btn_start null, which is why
		// onResume checks it for null.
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
				loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		TextView tv_details = (TextView) this.findViewById(R.id.tv_details);
		tv_details.setText(Html.fromHtml(details));
		btn_start = (Button) this.findViewById(R.id.btn_start);
		this.initAdsWall();
	}

	@Override
	public void doViewClick(View v) {
		if (v.getId() == R.id.btn_start) {
			doStartMission();
		} else if (v.getId() == R.id.tv_contacts_us) {
			String url = "app://showweb/?title=" + getString(R.string.contacts_us)
					+ "&url=" + getString(R.string.contacts_url);
			CtUrlHelper.gotoURL(this, v,url);
		} else {
			super.doViewClick(v);
		}
	}
	
	/**
	 * Returns true only when every check passes. BLACK_CITY is a comma list of "type:city"
	 * entries, and entries without exactly one colon are skipped. Example: with config "5:X,bad",
	 * adsWallType "5" and myIpAddress containing X, the start is refused. An empty myIpAddress
	 * skips the blacklist entirely.
	 */
	protected boolean checkStartMission() {
		boolean result = false;
		if (!this.isSupport) {
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
		} else if (!this.bAdsWallReady) {
			UserApp.showMessage(this, "提示", "打开应用列表出错，请稍后再试");
		}else{					
			String myAddress = WeShareApp.curApp().myIpAddress;				 
			if (TextUtils.isEmpty(myAddress) ) {
				
				 result = true;
			}else {
		        String black_citys = BaseActivityHelper.getOnlineConfigParams(this, "BLACK_CITY");
			    if(!TextUtils.isEmpty(black_citys)) {
			    	String[] black_city_list =  black_citys.split(",");
				     for(String ville:black_city_list){			    	
				    	 String[] ville_parser = ville.split(":");
				    	 
				    	 if(ville_parser.length!=2){
				    		 continue;
				    	 }
				    	  String black_AdsType    = ville_parser[0];
				    	  String black_PeachBlossomCity  = ville_parser[1];
							if(this.adsWallType.equals(black_AdsType)){
								if( myAddress.contains(black_PeachBlossomCity) ){
									UserApp.showMessage(this, "提示", "无法打开应用列表");
									return result;
								}
							}			    	  
				     } 	
				     result = true;
			    }else{
			    	result = true;
		    }
			
		 }
			
		 }
		return result;
	}

	protected void doStartMission() {
		// The label is set before the check and restored only on failure. On success it keeps
		// "正在启动.." until onResume resets it.
		btn_start.setText("正在启动..");
		if (this.checkStartMission() == false) {
			btn_start.setText("打开应用列表");
		}
	}

	protected void initAdsWall() {

	}

	/**
	 * Synchronized so the pending points are read and zeroed together, which keeps two calls from
	 * submitting the same points. The points are zeroed before submission, so a failed request
	 * does not restore them. Zero or negative pending points send nothing.
	 */
	synchronized protected void doUpdateScore() {
		int updateScore = this.addScore;
		this.addScore = 0;
		if (updateScore > 0) {
			OnCvDataEvent evt = new OnCvDataEvent() {
				@Override
				public void onDataCanceled() {
					UserApp.showToast(AdsWallInfoAct.this, "提交被取消");
				}

				@Override
				public void onDataError(String errMsg) {
					// A login-related error is handled by showLoginErrorEx; any other error is
					// shown in a dialog.
					if (!CtUrlHelper.showLoginErrorEx(AdsWallInfoAct.this,
							errMsg, true)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AdsWallInfoAct.this);
						builder.setTitle("错误");
						builder.setMessage(errMsg);
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setNegativeButton("取消", null);
						builder.show();
					}
				}

				@Override
				public void onDataLoaded(CvHelper cvh) {
					// On success the global parameter refresh_on_resume is set to "1".
					UserApp.curApp().setGParamValue("refresh_on_resume", "1");
					String resMsg = "恭喜获得" + updateScore + "积分";
					// A resMsg returned by the server is appended after a comma to the
					// congratulation text.
					if (cvh.getCurrentDataMap().get("resMsg") != null) {
						String msg = (String) cvh.getCurrentDataMap().get(
								"resMsg");
						resMsg += "，" + msg;
					}
					UserApp.showToast(AdsWallInfoAct.this, resMsg);
				}

				@Override
				public void afterFetchData() {
				}
			};
			Map<String, Object> postDataMap = new HashMap<String, Object>();
			postDataMap.put("score", updateScore);
			postDataMap.put("title", adsWallTitle + "获得积分");
			postDataMap.put(
					"desc",
					String.format("执行应用渠道任务获得积分:%d,渠道编号:%d", updateScore,
							cvHelper.itemId));
			postDataMap.put("scoretype", 0);
			// The "正在刷新.." progress text is what separates this from doUpdateScoreBack, which
			// passes null.
			CvHelper.subMitData(this, UserOpHelper.ModfiyScoreCvId, 1, "&reqType=99", postDataMap,
					"正在刷新..", evt);
		}
	}

	/**
	 * Same submission as doUpdateScore, but with no progress text. Cancellation is ignored, and
	 * both the result and errors are shown through showToastInThread.
	 */
	synchronized protected void doUpdateScoreBack() {
		int updateScore = this.addScore;
		this.addScore = 0;
		if (updateScore > 0) {
			OnCvDataEvent evt = new OnCvDataEvent() {
				@Override
				public void onDataCanceled() {
				}

				@Override
				public void onDataError(String errMsg) {
					UserApp.showToastInThread(AdsWallInfoAct.this, errMsg,
							false);
				}

				@Override
				public void onDataLoaded(CvHelper cvh) {
					UserApp.curApp().setGParamValue("refresh_on_resume", "1");
					String resMsg = "恭喜获得" + updateScore + "积分";
					if (cvh.getCurrentDataMap().get("resMsg") != null) {
						String msg = (String) cvh.getCurrentDataMap().get(
								"resMsg");
						resMsg += "，" + msg;
					}
					UserApp.showToastInThread(AdsWallInfoAct.this, resMsg,
							false);
				}

				@Override
				public void afterFetchData() {
				}
			};
			Map<String, Object> postDataMap = new HashMap<String, Object>();
			postDataMap.put("score", updateScore);
			postDataMap.put("title", adsWallTitle + "获得积分");
			postDataMap.put(
					"desc",
					String.format("执行应用渠道任务获得积分:%d,渠道编号:%d", updateScore,
							cvHelper.itemId));
			postDataMap.put("scoretype", 0);

			CvHelper.subMitData(this, UserOpHelper.ModfiyScoreCvId, 1, "&reqType=99", postDataMap, null,
					evt);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the start label, undoing "正在启动..", before refreshScore runs.
		String start = "打开应用列表";

		if (this.btn_start != null) {
			this.btn_start.setText(start);
		}
		this.refreshScore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	synchronized protected void refreshScore() {

	}

	/**
	 * Prints the stack trace, reports the error text through BaseActivityHelper, then tells the
	 * user to exit and retry.
	 */
	void initAdsWallError(Throwable e) {
		e.printStackTrace();
		BaseActivityHelper.reportError(this, e.toString());
		UserApp.showMessage(this, "提示", "初始化出错,请退出,稍后重试");
	}
}
