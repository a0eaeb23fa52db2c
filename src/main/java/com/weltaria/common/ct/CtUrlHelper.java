package com.weltaria.common.ct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;

/**
 * @Description: 统一的 URL 路由：act://名称/?k=v 打开注册的活动，app:// 交给注册的解析器，
 *               http(s)://、market:// 用 VIEW 打开，res://类型/名称 指向资源
 */
public class CtUrlHelper {
	/** 服务器“请先登录”错误的消息开头 */
	public static final String LOGIN_ERROR = "请先登录";

	/** app:// 等地址的解析器 */
	public static abstract class UrlParser {
		public abstract boolean isMyUrl(String url);

		public abstract boolean gotoUrl(Context ctx, String url);
	}

	private static final List<UrlParser> parsers = new ArrayList<UrlParser>();
	private static final Map<String, String> actParsers = new HashMap<String, String>();

	public static void registerParser(UrlParser parser) {
		for (int i = 0; i < parsers.size(); i++) {
			// One parser per class: registering another instance of the same class replaces the
			// old one in place and keeps its order.
			if (parsers.get(i).getClass() == parser.getClass()) {
				parsers.set(i, parser);
				return;
			}
		}
		parsers.add(parser);
	}

	public static void registerActParser(String name, String className) {
		actParsers.put(name, className);
	}

	public static boolean gotoURL(Context ctx, View v, String url) {
		if (url == null || url.length() == 0)
			return false;
		// A copy is iterated, so a parser may register others while routing.
		for (UrlParser p : new ArrayList<UrlParser>(parsers)) {
			if (p.gotoUrl(ctx, url))
				return true;
		}
		if (url.startsWith("act://"))
			return gotoAct(ctx, url);
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			return start(ctx, it);
		}
		UserApp.LogD("无法打开地址：" + url);
		return false;
	}

	private static boolean gotoAct(Context ctx, String url) {
		String rest = url.substring("act://".length());
		int q = rest.indexOf('?');
		String name = (q >= 0 ? rest.substring(0, q) : rest).replace("/", "");
		String className = actParsers.get(name);
		Class<?> cls;
		try {
			// An unregistered name gives a null class name; the exception that follows is caught
			// like a missing class, and the call returns false.
			cls = Class.forName(className);
		} catch (Exception e) {
			UserApp.LogD("未注册或不存在的页面：" + name);
			return false;
		}
		Intent it = new Intent(ctx, cls);
		for (Map.Entry<String, String> e : getUrlParams(url).entrySet())
			it.putExtra(e.getKey(), e.getValue());
		return start(ctx, it);
	}

	private static boolean start(Context ctx, Intent it) {
		// Contexts that are not activities need FLAG_ACTIVITY_NEW_TASK to start activities.
		if (!(ctx instanceof Activity))
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(it);
			return true;
		} catch (ActivityNotFoundException e) {
			UserApp.LogD(e.getMessage());
			return false;
		}
	}

	/** 地址的查询参数，空参数跳过 */
	public static Map<String, String> getUrlParams(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int q = url.indexOf('?');
		if (q < 0)
			return map;
		for (String pair : url.substring(q + 1).split("&")) {
			int i = pair.indexOf('=');
			// Values are not decoded. Pairs with no '=' or an empty key are skipped, and a
			// repeated key keeps its last value, so "x?k=1&=2&m&k=3" gives {k=3}.
			if (i > 0)
				map.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return map;
	}

	public static String getUrlParamValue(String url, String key) {
		return getUrlParams(url).get(key);
	}

	/** 加入或替换一个查询参数 */
	public static String setUrlParamValue(String url, String key, String value) {
		int q = url.indexOf('?');
		if (q < 0)
			return url + "?" + key + "=" + value;
		StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
		boolean found = false;
		for (String pair : url.substring(q + 1).split("&")) {
			if (pair.length() == 0)
				continue;
			// Matching on key + "=" stops "b" from matching "bb=1"; every matching pair is
			// replaced.
			if (pair.startsWith(key + "=")) {
				pair = key + "=" + value;
				found = true;
			}
			// Empty pairs are dropped, so "?a=1&&b=2" with b=3 becomes "?a=1&b=3"; the value is
			// not encoded.
			sb.append(sb.charAt(sb.length() - 1) == '?' ? "" : "&").append(pair);
		}
		if (!found)
			sb.append(sb.charAt(sb.length() - 1) == '?' ? "" : "&").append(key).append('=').append(value);
		return sb.toString();
	}

	/** res://类型/名称 的资源 id，找不到为 0 */
	public static int getAndroidResourceIdOfURL(String url) {
		if (url == null || !url.startsWith("res://"))
			return 0;
		String[] parts = url.substring("res://".length()).split("/");
		if (parts.length < 2)
			return 0;
		Context app = UserApp.curApp();
		return app.getResources().getIdentifier(parts[1], parts[0], app.getPackageName());
	}

	/** 是“请先登录”错误时提示并打开登录页，返回 true；否则返回 false */
	public static boolean showLoginError(final Context ctx, String err) {
		if (err == null || !err.startsWith(LOGIN_ERROR))
			return false;
		new AlertDialog.Builder(BaseActivityHelper.dialogContext(ctx)).setTitle("提示").setMessage(err)
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoURL(ctx, null, "app://login/");
					}
				}).setNegativeButton("取消", null).show();
		return true;
	}

	/** 同 showLoginError；ctx 不是活动时直接打开登录页 */
	public static boolean showLoginErrorEx(Context ctx, String err, boolean bShowLogin) {
		if (ctx instanceof Activity)
			return showLoginError(ctx, err);
		if (err == null || !err.startsWith(LOGIN_ERROR))
			return false;
		// Without an activity, a long toast is used. The login page opens only when bShowLogin is
		// set and a main activity is known, but true is returned either way.
		UserApp.showToastInThread(ctx, err, false);
		if (bShowLogin && UserApp.curApp().getMainAct() != null)
			gotoURL(UserApp.curApp().getMainAct(), null, "app://login/");
		return true;
	}
}
