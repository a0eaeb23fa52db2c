/* Stand-in for the Umeng analytics SDK (not to be had): a plain reader of the channel pair (app key, channel) from the manifest. */
package com.umeng.analytics;

import android.content.Context;

public class e {
	public static String[] a(Context ctx) {
		String key = AnalyticsConfig.getAppkey(ctx), channel = AnalyticsConfig.getChannel(ctx);
		return key == null && channel == null ? null : new String[] { key, channel };
	}
}
