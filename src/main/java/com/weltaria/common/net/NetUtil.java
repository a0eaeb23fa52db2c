/*
 * Reports the active network as "wifi" for Wi-Fi, "mobile" for any other connected type, and ""
 * when nothing is connected.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @Description: 网络状态
 */
public class NetUtil {

	/** 当前网络类型：wifi、mobile，无网络为空串 */
	public static String checkNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
