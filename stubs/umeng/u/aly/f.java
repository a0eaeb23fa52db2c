/* Stand-in for the Umeng analytics SDK (not to be had): a plain source of the ba header. */
package u.aly;

import android.content.Context;

public class f {
	final Context ctx;

	f(Context ctx) { this.ctx = ctx; }

	public static f a(Context ctx) { return new f(ctx); }

	public ba a() { return new ba(); }
}
