/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of the app header. */
package u.aly;

public class ao {
	String appkey, channel, wrapperType, wrapperVersion, versionName, sdkVersionName, packageName;
	bk platform;
	int versionCode, verticalType, sdkVersion;

	public void a(String v) { appkey = v; }
	public void e(String v) { channel = v; }
	public void f(String v) { wrapperType = v; }
	public void g(String v) { wrapperVersion = v; }
	public void c(String v) { versionName = v; }
	public void a(bk v) { platform = v; }
	public void d(String v) { sdkVersionName = v; }
	public void b(String v) { packageName = v; }
	public void a(int v) { versionCode = v; }
	public void c(int v) { verticalType = v; }
	public void d(int v) { sdkVersion = v; }
}
