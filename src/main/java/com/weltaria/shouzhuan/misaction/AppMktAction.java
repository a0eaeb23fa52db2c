/*
 * Carries out a task that needs an app store, reading package names, download links and the
 * store's name from the task map in the constructor. On execute it opens the target app if it is
 * installed. If the store app is missing, it offers to download the store. Otherwise it opens the
 * store page and tells ApkMisService about the store download. The result, activity-result and
 * destroy hooks do nothing.
 */
package com.weltaria.shouzhuan.misaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.utils.TypeUtil;

import java.util.Map;

public class AppMktAction implements MisAction{
	/**
	 * Every string field starts empty, so a null map still leaves execute with non-null values.
	 */
	Map<String, Object> misData = null;
	String taskType = "";
	String taskId = "";
	String pkgName = "";
	String pkgUrl = "";
	String pkgName_mkt = "";
	String pkgUrl_mkt = "";
	String mktName = "";
	Context ctx;
	public AppMktAction(CvActivity act, Map<String, Object> misData) {
		this.misData = misData;
		ctx = act;
		if (misData != null) {
			taskType = TypeUtil.ObjectToString(misData.get("任务类型"));
			taskId = TypeUtil.ObjectToString(misData.get("ID"));
			pkgName = TypeUtil.ObjectToString(misData.get("包名"));
			pkgUrl = TypeUtil.ObjectToString(misData.get("下载地址"));
			pkgName_mkt = TypeUtil.ObjectToString(misData.get("市场包名"));
			pkgUrl_mkt = TypeUtil.ObjectToString(misData.get("市场下载地址"));
			mktName = TypeUtil.ObjectToString(misData.get("市场名称"));
		}
	}

	@Override
	public void execute() {
		if (UserApp.checkInstallPkg(ctx, pkgName)) {
			UserApp.curApp().openApp(pkgName);	 
		} else {
			// Only reached when the target package is absent; the store package is checked next.
			if (!UserApp.checkInstallPkg(ctx, pkgName_mkt)){
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				String title = "提示";
				String message = "您没有安装" + mktName + "，请先下载安装" +mktName + "后，再来执行此任务";
				if (title != null && title.length() > 0) {
					builder.setTitle(title);
				}
				builder.setMessage(message);
				builder.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								CtUrlHelper.gotoURL(ctx, null, pkgUrl_mkt);
							}
						}).setNegativeButton("取消", null);
				builder.show();
			} else {
				// The store's details page is opened for the target package, not the store
				// package, and the service gets the target package and task id under the
				// store-download request type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkgName));
				ctx.startActivity(intent);
				Intent intt = new Intent(ctx,
						ApkMisService.class);
				intt.putExtra("reqType",
						ApkMisService.MIS_ACTION_DOWN_MKT);
				intt.putExtra("taskId", taskId);
				intt.putExtra("pkgName", pkgName);
				ctx.startService(intt);
			}
		}
	}

	@Override
	public void checkRes() {
		
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void destroy() {
		
	}

}
