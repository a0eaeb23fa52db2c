/*
 * Records each newly installed package: it strips the name from the broadcast's package: URI,
 * sends it to ApkMisService as an install request, and adds it to the comma-separated list that
 * WeShareApp stores.
 */
package com.weltaria.shouzhuan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weltaria.common.UserApp;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.misaction.ApkMisService;

public class InstallReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			String packagename = intent.getDataString()
					.replace("package:", "");
			UserApp.LogD("安装了:" + packagename + "包名的程序");
			
			//提交更新
			Intent intt = new Intent(context, ApkMisService.class);
			intt.putExtra("instName", packagename);
			intt.putExtra("reqType",ApkMisService.MIS_ACTION_INSTALL);
			context.startService(intt);	
			//安装列表
				String s = WeShareApp.getInstallPkgList(context);
				// Putting commas around both sides matches whole names only: for the list "a,bc"
				// and a new "b", ",a,bc," does not contain ",b,", so b is appended, while a
				// repeated "bc" is skipped.
				if (!("," + s + ",").contains("," + packagename + ",")) {
					if(s==null||s.length()==0)
						s=packagename;
					else 
						s=s+","+packagename;
				}
				WeShareApp.saveInstalPkgList(context, s);
			}
		
		}

}
