/* Stand-in for the Umeng analytics SDK (not to be had): a plain envelope: the items written and the headers. */
package u.aly;

import java.util.ArrayList;
import java.util.List;

public class bn {
	final List<q> items = new ArrayList<q>();
	final List<String> imeis = new ArrayList<String>();
	am pending;
	ao app;
	ar device;
	bf network;
	ap ids;
	ba b;
	az z;
	an channel;

	void a(q item, String imei) {
		items.add(item);
		imeis.add(imei);
	}

	public void a(am v) { pending = v; }
	public void a(ao v) { app = v; }
	public void a(ar v) { device = v; }
	public void a(bf v) { network = v; }
	public void a(ap v) { ids = v; }
	public void a(ba v) { b = v; }
	public void a(az v) { z = v; }
	public void a(an v) { channel = v; }
}
