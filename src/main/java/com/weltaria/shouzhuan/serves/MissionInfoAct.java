/*
 * Shows a mission's details and starts it. doInit turns the intent extras into CvHelper
 * parameters. afterDataLoaded takes the task type, version support, flow list and, for app-market
 * and share tasks, a MisAction from the loaded data. initUI then sets the title, refresh button,
 * list, sign-in count and start-button label. Pressing start runs checkStartMission's gates
 * (version, already installed, login, rate limit). Then either misAction.execute runs, or APK and
 * sign-in tasks are submitted to the server with a callback. Global flags RefreshInfo and
 * RefreshList, read in onResume, coordinate reloads after login or a task. Lifecycle results and
 * destruction are forwarded to misAction.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.MissionHelper;
import com.weltaria.shouzhuan.helps.MyMissionHelper;
import com.weltaria.shouzhuan.misaction.AppMktAction;
import com.weltaria.shouzhuan.misaction.MisAction;
import com.weltaria.shouzhuan.misaction.ShareAction;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissionInfoAct extends CvActivity {
	// ---ids---
	private int cvId = MissionHelper.MissionInfoCvId;
	// ---params---
	private String taskType = null;
	private List<?> flowList = null;
	// ---obj---
	private MisAction misAction;
	private String viewName = null;
	private boolean isSupport = false;
	private int reqType = MissionHelper.MissionInfoTypeId;

	@Override
	public void doInit() {

		// Every extra is stored as a string so the map can be handed to initCvHelperParams.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if (ext != null) {
			for (String k : ext.keySet())
				parMap.put(k, TypeUtil.ObjectToString(ext.get(k)));
		}
		taskType = parMap.get("taskType");
		cvHelper = new CvHelper();

		// The intent's taskType picks the view name before any data loads; afterDataLoaded later
		// overwrites taskType with the server's value.
		if (MissionHelper.APK_MISTYPE.equals(taskType) || MissionHelper.APPMKT_MISTYPE.equals(taskType)) {
			viewName = "apkmission";
		} else {
			viewName = "mission";
		}
		// Builds "&reqType=<id>&taskType=<type>&addparam=WMCV_ENNAME:apkmission" (or mission). Any
		// caller-supplied extraParams are appended, and the result replaces the original map
		// entry.
		String extraParams = "&reqType=" + reqType + "&taskType=" + taskType
				+ "&addparam=WMCV_ENNAME:" + viewName;

		if (parMap.get("extraParams") != null)
			extraParams += parMap.get("extraParams");
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		if (cvHelper.getCurrentDataMap() != null) {
			flowList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap()
					.get("flowlist"));

			// From here on, every branch uses the server's "任务类型" field rather than the intent
			// extra.
			taskType = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap()
					.get("任务类型"));
			// A missing "最低版本" becomes -1 before it is passed to isSupportVersion.
			isSupport = WeShareHelper.isSupportVersion(TypeUtil
					.ObjectToDoubleDef(cvHelper.getCurrentDataMap().get(
							"最低版本"), -1));
			// misAction is created only for app-market and share tasks and stays null otherwise.
			// That is why doStartMission calls execute only for those two types, and why onDestroy
			// and onActivityResult check for null.
			if (MissionHelper.APPMKT_MISTYPE.equals(taskType)) {
				misAction = new AppMktAction(
						MissionInfoAct.this, cvHelper.getCurrentDataMap());
			} else if (MissionHelper.SHARE_MISTYPE.equals(taskType)) {
				misAction = new ShareAction(
						MissionInfoAct.this, cvHelper.getCurrentDataMap());
			}

		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	TextView tv_abstract;

	private void initUI() {
		// If no data map loaded, only an error message is shown and none of the UI below is
		// configured.
		if (cvHelper.getCurrentDataMap() == null) {
			UserApp.showMessage(this, "错误", "数据加载失败");
		} else {
			baseHelper.init(this);
			// 设置标题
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
			// 列表绑定
			ListView mlistView = (ListView) this.findViewById(R.id.ct_field_flowlist);
			// The flow list is hidden when it is empty or the task is app-market; otherwise its
			// height is set from its children.
			if (flowList == null || flowList.size() == 0
					|| MissionHelper.APPMKT_MISTYPE.equals(taskType)) {
				mlistView.setVisibility(View.GONE);
			} else {
				mlistView.setVisibility(View.VISIBLE);
				BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
			}

			tv_abstract = (TextView) this.findViewById(R.id.tv_abstract);
			if(NetUserApp.curApp().isLoggedIn()){
				// The sign-in count comes from cached user props and defaults to 0, e.g. 12
				// renders "已签到 12 天" with the number colored.
				if (MissionHelper.SIGNIN_MISTYPE.equals(taskType)) {
					int signingdays = TypeUtil.ObjectToIntDef(
							UserApp.curApp().getUserProps().get("SIGNINGDAYS"), 0);
					int signalldays = TypeUtil.ObjectToIntDef(
							UserApp.curApp().getUserProps().get("SIGNALLDAYS"), 0);
					String tt_abstract = String.format("已签到<font color='#0082D6'> %d </font>天",signalldays);
					tv_abstract.setText(Html.fromHtml(tt_abstract));
				}
			}

			// The button label depends on the task type. An unsupported version or an unrecognised
			// type both get the "cannot execute" label.
			if (isSupport) {
				if (MissionHelper.APK_MISTYPE.equals(taskType) || MissionHelper.APPMKT_MISTYPE.equals(taskType)) {
					String pkgName = TypeUtil.ObjectToString(cvHelper
							.getCurrentDataMap().get("包名"));
					if (UserApp.checkInstallPkg(this, pkgName))
						((Button) this.findViewById(R.id.btn_start))
								.setText("打开应用");
					else
						((Button) this.findViewById(R.id.btn_start))
								.setText("下载安装");
				} else if (MissionHelper.SIGNIN_MISTYPE.equals(taskType)) {
					((Button) this.findViewById(R.id.btn_start))
							.setText("签     到");
				} else if (MissionHelper.SHARE_MISTYPE.equals(taskType)) {
					((Button) this.findViewById(R.id.btn_start))
							.setText("分     享");
				} else {
					((Button) this.findViewById(R.id.btn_start))
							.setText("无法执行任务");
				}
			} else {
				((Button) this.findViewById(R.id.btn_start)).setText("无法执行任务");
			}
		}
	}

	@Override
	public void doViewClick(View v) {
		if (v.getId() == R.id.btn_start) {
			doStartMission();
		} else {
			super.doViewClick(v);
		}
	}

	/**
	 * Returns true only when every gate passes. Each failing gate shows a message or the login
	 * screen and returns false.
	 */
	private boolean checkStartMission() {
		boolean ret = false;
		if (!isSupport) {
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行该任务，请升级");
		} else {

			if (MissionHelper.APK_MISTYPE.equals(taskType)) {
				String pkgName = TypeUtil.ObjectToString(cvHelper
						.getCurrentDataMap().get("包名"));
				// APK tasks are refused if the package is already installed.
				if (UserApp.checkInstallPkg(this, pkgName)) {
					UserApp.showMessage(this, "提示", "您已经安装过此应用，无法得分，请更换其它应用");
					return ret;
				}
			}

			// The refresh flags are set before the login screen opens; onResume consumes
			// RefreshInfo to reload this screen after login.
			if (!NetUserApp.curApp().isLoggedIn()) {
				UserApp.curApp().setGParamValue("RefreshInfo", "1");
				UserApp.curApp().setGParamValue("RefreshList", "1");
				BaseActivityHelper.showLogin(this);
			} else {

				if (MissionHelper.APK_MISTYPE.equals(taskType) || MissionHelper.APPMKT_MISTYPE.equals(taskType)) {
					// LASTMISOPTIME holds "<taskId>_<millis>". A different task within 120,000 ms
					// (2 minutes) is refused. For example, with "17_1000000" stored and now
					// 1,060,000, item 18 is refused (60,000 < 120,000) but item 17 passes. A
					// malformed value leaves 0/0, so the check passes.
					long now = (new Date()).getTime();
					int lastTaskId = 0;
					long lastExcTime = 0;
					String sLastExcTime = TypeUtil.ObjectToString(UserApp
							.curApp().getGParamValue("LASTMISOPTIME"));
					if (!TextUtils.isEmpty(sLastExcTime)) {
						String[] s = sLastExcTime.split("_");
						if (s != null && s.length == 2) {
							lastTaskId = TypeUtil
									.ObjectToIntDef(s[0], 0);
							lastExcTime = TypeUtil.ObjectToLongDef(
									s[1], 0);
						}
					}
					if (now - lastExcTime < 120000 && lastTaskId != cvHelper.itemId) {
						UserApp.showMessage(this, "提示",
								"您做任务操作太频繁，请稍后重试");
						return ret;
					}
					// The timestamp is recorded only after the check passes, so refused attempts
					// do not reset the window.
					lastTaskId = cvHelper.itemId;
					lastExcTime = now;
					UserApp.curApp().setGParamValue(
							"LASTMISOPTIME",
							Integer.toString(lastTaskId) + "_"
									+ lastExcTime);
				}
				ret = true;
			}
		}
		return ret;
	}

	// 开始执行任务
	void doStartMission() {
		if (checkStartMission()) {
			// App-market and share tasks are run by misAction. APK and sign-in tasks are submitted
			// below, and other types submit nothing.
			if (MissionHelper.APPMKT_MISTYPE.equals(taskType) || MissionHelper.SHARE_MISTYPE.equals(taskType)) {
				misAction.execute();
			} else {
				OnCvDataEvent evt = new OnCvDataEvent() {

					@Override
					public void onDataLoaded(CvHelper cvh) {
						if (MissionHelper.APK_MISTYPE.equals(taskType)) {
							// 执行 任务
							if (cvh.getCurrentDataMap().get("userTaskId") != null) {
								String userTaskId = TypeUtil
										.ObjectToString(cvh.getCurrentDataMap()
												.get("userTaskId"));
								String url = "act://MyMissionInfo/?&itemId="
										+ userTaskId + "&taskType=" + taskType+"&autoexc=1";
								CtUrlHelper.gotoURL(MissionInfoAct.this, null,
										url);
								UserApp.curApp()
										.setGParamValue("RefreshList", "1");
								finish();
							}

						} else if (MissionHelper.SIGNIN_MISTYPE.equals(taskType)) {
							// 签到
							if (cvh.getCurrentDataMap().get("resMsg") != null) {
								int signingdays = TypeUtil.ObjectToIntDef(
										cvh.getCurrentDataMap().get(
												"signingdays"), 0);
								int signalldays = TypeUtil.ObjectToIntDef(
										cvh.getCurrentDataMap().get(
												"signalldays"), 0);
								
								String tt_abstract = String.format("已签到<font color='#0082D6'> %d </font>天",signalldays);
								tv_abstract.setText(Html.fromHtml(tt_abstract));
								UserApp.curApp().getUserProps().put(
										"SIGNINGDAYS",
										signingdays);
								UserApp.curApp().getUserProps().put(
										"SIGNALLDAYS",
										signalldays);
								String msg = (String)cvh.getCurrentDataMap().get("resMsg");
								UserApp.showMessage(MissionInfoAct.this, "提示", msg);
								
							}
							UserApp.curApp().setGParamValue("RefreshList", "1");
						}
					}

					@Override
					public void onDataError(String msg) {
						// A generic error dialog appears only when showLoginError does not handle
						// the message.
						if (!CtUrlHelper
								.showLoginError(MissionInfoAct.this, msg)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MissionInfoAct.this);
							builder.setTitle("错误");
							builder.setMessage(msg);
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.show();
						}
					}

					@Override
					public void onDataCanceled() {
						UserApp.showToast(MissionInfoAct.this, "刷新被取消");
					}

					@Override
					public void afterFetchData() {

					}
				};
				// 执行apk类任务
				Map<String, Object> postDataMap = new HashMap<String, Object>();
				// The task id sent is the itemId that CvHelper was initialised with.
				postDataMap.put("taskId", cvHelper.itemId);
				if (MissionHelper.APK_MISTYPE.equals(taskType)) {
					CvHelper.subMitData(MissionInfoAct.this, MyMissionHelper.StartMissionCvId, 1,
							"&reqType=22", postDataMap, "正在提交..", evt);
				} else if (MissionHelper.SIGNIN_MISTYPE.equals(taskType)) {
					// 每日签到
					CvHelper.subMitData(MissionInfoAct.this, MyMissionHelper.SignInCvId, 1,
							"&reqType=25", postDataMap, "正在提交..", evt);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 是否需要刷新Info
		if ("1".equals(UserApp.curApp().getGParamValue("RefreshInfo"))) {
			UserApp.curApp().removeGParam("RefreshInfo");
			loadData(true);
		}
	}

	protected void onDestroy() {
		// misAction is released before the superclass tears down the activity.
		if (misAction != null) {
			misAction.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (misAction != null) {
			// Results from screens that misAction launched are passed to it after the superclass
			// handles them.
			misAction.onActivityResult(requestCode, resultCode, data);
		}
	}

}
