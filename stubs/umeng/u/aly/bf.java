/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of the network header. */
package u.aly;

public class bf {
	al access;
	String subType, operator, country;
	boolean roaming;
	int networkType;

	public void a(al v) { access = v; }
	public void e(String v) { subType = v; }
	public void c(boolean v) { roaming = v; }
	public void b(String v) { operator = v; }
	public void a(String v) { country = v; }
	public void a(int v) { networkType = v; }
}
