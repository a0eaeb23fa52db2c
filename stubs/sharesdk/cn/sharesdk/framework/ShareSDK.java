/*
 * Stand-in for the ShareSDK social-share service (can't be had): hands out the platforms, whose
 * share goes to Android's ACTION_SEND.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static Context appContext;

	/**
	 * The app key is ignored here; ShareSDK registers the app with it.
	 */
	public static void initSDK(Context ctx, String appKey) {
		appContext = ctx.getApplicationContext();
	}

	public static void stopSDK(Context ctx) {
		appContext = null;
	}

	public static Platform getPlatform(Context ctx, String name) {
		Context c = ctx != null ? ctx : appContext;
		if (WechatMoments.NAME.equals(name))
			return new WechatMoments(c);
		if (SinaWeibo.NAME.equals(name))
			return new SinaWeibo(c);
		return null;
	}
}
