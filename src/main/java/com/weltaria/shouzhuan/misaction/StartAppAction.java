/*
 * Opens an installed app named by the record's package name. When the app opens, it starts
 * ApkMisService with a run request carrying the mission's ids, types, time and package. If the
 * package is not installed, it asks the user and, on consent, hands the same record to
 * DownInstallAction. Status fields such as taskType, opType and execSuccess come from the
 * AbsMisAction base.
 */
package com.weltaria.shouzhuan.misaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.utils.TypeUtil;

import java.util.Map;

/**
 * 启动应用操作
 */
public class StartAppAction extends AbsMisAction {
	String pkgName = "";

	public StartAppAction(CvActivity act, Map<String, Object> misData) {
		super(act, misData);

		if (misData != null) {
			// Stays empty when the record is null.
			pkgName = TypeUtil.ObjectToString(misData.get("包名"));
		}		
	}

	@Override
	protected void doExecute() {
		boolean isInstall = UserApp.checkInstallPkg(ctx, pkgName);
		if (isInstall) {
			// The service is started and execSuccess is set only when doOpenApp returns true;
			// otherwise nothing is shown.
			if (UserApp.curApp().doOpenApp(pkgName)) {
				Intent intt =  new Intent(ctx, ApkMisService.class);
				intt.putExtra("reqType", ApkMisService.MIS_ACTION_RUN);
				intt.putExtra("taskType", taskType);
				intt.putExtra("opType", opType);
				intt.putExtra("opTime", opTime);
				intt.putExtra("userTaskId", userTaskId);
				intt.putExtra("taskId", taskId);
				intt.putExtra("flowId", flowId);				
				intt.putExtra("pkgName", pkgName);
				ctx.startService(intt);
				execSuccess = true;
			}
		} else {
			// 提示下载
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String title = "提示";
			String message = "没有找到该应用，请重新下载安装";
			if (title != null && title.length() > 0)
				builder.setTitle(title);

			builder.setMessage(message).setPositiveButton("下载", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// ctx is cast back to the CvActivity passed to the constructor. doExecute is
					// called directly on the new download action.
					DownInstallAction downAction = new DownInstallAction((CvActivity)ctx, misData);
					downAction.doExecute();
				}
			}).setNegativeButton("取消", null);
			builder.show();
		}
	}
	
	@Override
    protected boolean doCheckRes() {
		// Always reports the result as not confirmed.
		return false;
    }

}
