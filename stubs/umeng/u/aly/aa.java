/* Stand-in for the Umeng analytics SDK (not to be had): a plain source of the id header. */
package u.aly;

import android.content.Context;

public class aa {
	public static ap a(Context ctx) { return new ap(); }
}
