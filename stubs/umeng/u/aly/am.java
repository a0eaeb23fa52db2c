/* Stand-in for the Umeng analytics SDK (not to be had): a plain pending session item. */
package u.aly;

public class am {
	final String session;

	public am(String session) {
		this.session = session;
	}
}
