/*
 * Application subclass that keeps the running instance in a static field, so static helpers can
 * fall back to it when given a null context. It holds global parameters in memory, user properties
 * mirrored to the private "app_settings" preferences, and the main activity. The same preferences
 * hold simple key values and the last started version. Toasts are always shown on the main thread,
 * and dialogs use BaseActivityHelper.dialogContext.
 */
package com.weltaria.common;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 应用基类：全局参数、配置、用户属性、提示、主活动、版本与已安装应用
 */
public class UserApp extends Application {
	static final String TAG = "weltaria";
	static final String PREFS = "app_settings";
	static final String LAST_VER_KEY = "LAST_START_VER";

	/**
	 * Set in onCreate. Static helpers given a null context rely on it, so they work only after the
	 * application has been created.
	 */
	private static UserApp theApp;

	protected Map<String, Object> userProps = new HashMap<String, Object>();
	/**
	 * Kept only in memory: lost when the process ends and emptied by clearSaveAppInfo.
	 */
	private Map<String, Object> gParams = new HashMap<String, Object>();
	private Activity mainAct;
	/** 为 true 时检测模拟器，模拟器上不自动登录 */
	protected boolean checkEmulator = false;

	public static UserApp curApp() {
		return theApp;
	}

	/**
	 * The context is not used; this returns the same instance as curApp().
	 */
	public static UserApp curApp(Context ctx) {
		return theApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		theApp = this;
		// Restores the user properties saved by saveUserInfo before any activity runs.
		loadUserInfo();
	}

	/** 启动时清除上次运行保存的临时状态 */
	public void clearSaveAppInfo() {
		gParams.clear();
	}

	/** 每次进入应用时调用，可重复调用 */
	public void onAppStart() {
	}

	/** 渠道：清单 meta-data UMENG_CHANNEL，未设置为空串 */
	public String getAppChannel() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// With no manifest meta-data block, or when the package lookup fails, the result is
			// "".
			if (ai.metaData != null)
				return TypeUtil.ObjectToString(ai.metaData.get("UMENG_CHANNEL"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean isEmulator(Context ctx) {
		// Returns false without inspecting the device unless checkEmulator is set; the context is
		// not used.
		if (!checkEmulator)
			return false;
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || "goldfish".equals(Build.HARDWARE);
	}

	// ---全局参数---
	public void setGParamValue(String key, Object value) {
		gParams.put(key, value);
	}

	public String getGParamValue(String key) {
		Object v = gParams.get(key);
		// A missing key gives null and other values are converted to strings, while
		// getGParamObject returns them as stored.
		return v == null ? null : TypeUtil.ObjectToString(v);
	}

	public Object getGParamObject(String key) {
		return gParams.get(key);
	}

	public void removeGParam(String key) {
		gParams.remove(key);
	}

	// ---用户属性---
	public Map<String, Object> getUserProps() {
		return userProps;
	}

	/** 合并服务器返回的用户数据，键转为大写 */
	public void updateUserInfo(Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			// List and Map values are skipped, so only flat values are kept. Keys are upper-cased
			// with Locale.US, so "uid" becomes "UID" whatever the device language.
			if (!(e.getValue() instanceof List) && !(e.getValue() instanceof Map))
				userProps.put(e.getKey().toUpperCase(Locale.US), e.getValue());
		}
	}

	/** 保存用户属性到配置，键为大写 */
	public void saveUserInfo() {
		SharedPreferences.Editor ed = prefs(this).edit();
		for (Map.Entry<String, Object> e : userProps.entrySet())
			ed.putString(e.getKey(), TypeUtil.ObjectToString(e.getValue()));
		// loadUserInfo uses this comma-joined key list to find the properties again.
		ed.putString("USERPROPS_KEYS", android.text.TextUtils.join(",", userProps.keySet()));
		ed.commit();
	}

	protected void loadUserInfo() {
		String keys = getSharePrefParamValue("USERPROPS_KEYS", "");
		// With no saved list, the default "" splits into one empty key, which the length check
		// skips.
		for (String k : keys.split(",")) {
			if (k.length() > 0)
				userProps.put(k, getSharePrefParamValue(k, ""));
		}
	}

	/** 清除用户属性（注销） */
	public void clearUserInfo() {
		SharedPreferences.Editor ed = prefs(this).edit();
		// Only the keys currently in memory are removed, plus the key list itself.
		for (String k : userProps.keySet())
			ed.remove(k);
		ed.remove("USERPROPS_KEYS").commit();
		userProps.clear();
	}

	public Activity getMainAct() {
		return mainAct;
	}

	public void setMainAct(Activity act) {
		mainAct = act;
	}

	/** 找回密码：提示找回方式 */
	public void findPassword(Context owner) {
		showMessage(owner, owner.getString(R.string.hint), owner.getString(R.string.findpwd_hint));
	}

	// ---配置---
	static SharedPreferences prefs(Context ctx) {
		// All settings share one private preferences file; a null context falls back to the
		// application.
		return (ctx != null ? ctx : theApp).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getSharePrefParamValue(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	public static void setSharePrefParamValue(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public String getSharePrefParamValue(String key, String def) {
		return getSharePrefParamValue(this, key, def);
	}

	public void setSharePrefParamValue(String key, String value) {
		setSharePrefParamValue(this, key, value);
	}

	public void removeSharePrefParam(String key) {
		prefs(this).edit().remove(key).commit();
	}

	// ---提示---
	public static void showToast(String msg) {
		showToastInThread(theApp, msg, true);
	}

	public static void showToast(Context ctx, String msg) {
		showToastInThread(ctx, msg, true);
	}

	public static void showToastLong(String msg) {
		showToastInThread(theApp, msg, false);
	}

	/** 在主线程显示提示，bShort 为 false 时长时间显示 */
	public static void showToastInThread(final Context ctx, final String msg, final boolean bShort) {
		final Context c = ctx != null ? ctx : theApp;
		Runnable r = new Runnable() {
			public void run() {
				Toast.makeText(c, msg, bShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			}
		};
		// A toast needs a looper thread: on the main thread it is shown at once, and from any
		// other thread it is posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public static void showMessage(Context ctx, String title, String msg) {
		new AlertDialog.Builder(BaseActivityHelper.dialogContext(ctx)).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.yes, null).show();
	}

	public static void LogD(String msg) {
		LogD(TAG, msg);
	}

	public static void LogD(String tag, String msg) {
		// String.valueOf turns a null message into "null", so Log.d always gets a string.
		Log.d(tag, String.valueOf(msg));
	}

	// ---应用与版本---
	public static boolean checkInstallPkg(Context ctx, String pkg) {
		// Any failure, such as a package that is not installed, returns false.
		try {
			(ctx != null ? ctx : theApp).getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getVersionName(Context ctx) {
		Context c = ctx != null ? ctx : theApp;
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** assets 文件名后缀：默认语言为空，英文为 en */
	public static String getAppLanguage(Context ctx) {
		return "en".equals(Locale.getDefault().getLanguage()) ? "en" : "";
	}

	public static boolean isFirstStartVer(Context ctx) {
		// True when the stored version differs from the current one, e.g. on first install the
		// stored "" differs from versionName. setLastVer stores the current version so later
		// checks return false.
		return !getVersionName(ctx).equals(getSharePrefParamValue(ctx, LAST_VER_KEY, ""));
	}

	public static void setLastVer(Context ctx) {
		setSharePrefParamValue(ctx, LAST_VER_KEY, getVersionName(ctx));
	}

	public void openApp(String pkg) {
		doOpenApp(pkg);
	}

	/** 打开指定应用，成功返回 true */
	public boolean doOpenApp(String pkg) {
		// The launch intent is null when the package is not installed or has no launcher activity.
		Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null)
			return false;
		// The application context is not an activity, so this flag is needed to start an activity
		// from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
