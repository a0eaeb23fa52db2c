/* Stand-in for the Umeng analytics SDK (not to be had): a plain queued event, written into an envelope with the device id. */
package u.aly;

public class q {
	final String name;
	final long time = System.currentTimeMillis();

	public q(String name) {
		this.name = name;
	}

	public void a(bn envelope, String imei) {
		envelope.a(this, imei);
	}
}
