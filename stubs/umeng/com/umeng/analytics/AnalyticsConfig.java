/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of its settings, read from the manifest's meta-data. */
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

public class AnalyticsConfig {
	public static String mWrapperType = null;
	public static String mWrapperVersion = null;
	public static int mVerticalType = 0;

	static String metaData(Context ctx, String name) {
		try {
			android.os.Bundle md = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return md == null || md.get(name) == null ? null : String.valueOf(md.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getAppkey(Context ctx) {
		return metaData(ctx, "UMENG_APPKEY");
	}

	public static String getChannel(Context ctx) {
		return metaData(ctx, "UMENG_CHANNEL");
	}

	public static int getSDKVersion() {
		return 551;
	}
}
