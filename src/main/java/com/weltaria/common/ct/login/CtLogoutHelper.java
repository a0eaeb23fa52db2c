/*
 * Logs out by clearing local login state at once, then posting to the server's signoff address
 * without a progress dialog.
 */
package com.weltaria.common.ct.login;

import android.app.Activity;

import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;

/**
 * @Description: 注销：结束服务器会话并清除本地登录状态；bKeepPassword 为 false 时同时清除保存的密码
 */
public class CtLogoutHelper {

	public static void callLogout(Activity act, boolean bKeepPassword, OnCvDataEvent evt) {
		NetUserApp app = NetUserApp.curApp();
		// The URL is built before clearLoginInfo empties the session id, so the request still
		// names the session being ended.
		CvHelper h = CvHelper.forUrl(app.getServerUrl() + "signoff?sid=" + app.getSessionId());
		app.clearLoginInfo();
		if (!bKeepPassword)
			app.setSharePrefParamValue("lastPassword", "");
		CvHelper.subMitData(h, app, -1, 1, "", null, null, evt);
	}
}
