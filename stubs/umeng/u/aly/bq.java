/* Stand-in for the Umeng analytics SDK (not to be had): a plain reader of device values from the Context. */
package u.aly;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Reads app, device and network values straight from the Context and Android system services;
 * failed package lookups give an empty string, and with no active network the readers give
 * "Unknown", false or -1.
 */
public class bq {
	static PackageInfo info(Context ctx) throws Exception {
		return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	}

	public static String u(Context ctx) { try { return info(ctx).versionName; } catch (Exception e) { return ""; } }
	public static String d(Context ctx) { return ctx.getPackageName(); }
	public static String c(Context ctx) { try { return String.valueOf(info(ctx).versionCode); } catch (Exception e) { return ""; } }
	public static String a() { return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : ""; }
	public static String f(Context ctx) { return z.g(ctx); }
	public static String g(Context ctx) { return ""; }
	public static String p(Context ctx) { return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }

	public static int[] r(Context ctx) {
		android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	static NetworkInfo net(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static String[] j(Context ctx) {
		NetworkInfo n = net(ctx);
		if (n == null)
			return new String[] { "Unknown", "" };
		if (n.getType() == ConnectivityManager.TYPE_WIFI)
			return new String[] { "Wi-Fi", "" };
		return new String[] { n.getType() == ConnectivityManager.TYPE_MOBILE ? "2G/3G" : "Unknown", n.getSubtypeName() == null ? "" : n.getSubtypeName() };
	}

	public static boolean s(Context ctx) { NetworkInfo n = net(ctx); return n != null && n.isRoaming(); }

	public static String[] n(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? new String[] { "", "" } : new String[] { tm.getNetworkOperatorName(), tm.getNetworkCountryIso() };
	}

	public static int m(Context ctx) { NetworkInfo n = net(ctx); return n == null ? -1 : n.getSubtype(); }
}
