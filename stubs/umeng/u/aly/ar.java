/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of the device header. */
package u.aly;

public class ar {
	String cpu, deviceId, mac, androidId, model, os, osVersion, board, brand, manufacturer, buildId, device;
	bi resolution;
	long buildTime;

	public void f(String v) { cpu = v; }
	public void a(String v) { deviceId = v; }
	public void b(String v) { mac = v; }
	public void c(String v) { androidId = v; }
	public void e(String v) { model = v; }
	public void g(String v) { os = v; }
	public void h(String v) { osVersion = v; }
	public void a(bi v) { resolution = v; }
	public void i(String v) { board = v; }
	public void j(String v) { brand = v; }
	public void a(long v) { buildTime = v; }
	public void k(String v) { manufacturer = v; }
	public void l(String v) { buildId = v; }
	public void m(String v) { device = v; }
}
