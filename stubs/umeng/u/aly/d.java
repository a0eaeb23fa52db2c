/* Stand-in for the Umeng analytics SDK (not to be had): a plain source of the az header. */
package u.aly;

import android.content.Context;

public class d {
	final Context ctx;

	d(Context ctx) { this.ctx = ctx; }

	public static d a(Context ctx) { return new d(ctx); }

	public az b() { return new az(); }
}
