/*
 * Signs on again with the user name and password last saved by NetUserApp.signOn. The caller's
 * callbacks are passed through, and no progress dialog shows.
 */
package com.weltaria.common.ct.login;

import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;

/**
 * @Description: 用保存的用户名和密码自动登录；无用户名、密码为 LOGIN_BY_CLIENT 时登录到本设备的客户端帐号
 */
public class CtAutoLoginHelper {

	public static void callAutoLogin(OnCvDataEvent evt) {
		NetUserApp app = NetUserApp.curApp();
		app.signOn(app, app.getSharePrefParamValue("lastUserName", ""), app.getSharePrefParamValue("lastPassword", ""),
				null, evt);
	}
}
