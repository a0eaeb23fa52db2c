/* Stand-in for the Umeng analytics SDK (not to be had): a plain reader of the device id (Android id; null when the device has none). */
package u.aly;

import android.content.Context;
import android.provider.Settings;

public class z {
	public static String g(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
