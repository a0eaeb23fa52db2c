/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of the channel pair. */
package u.aly;

public class an {
	final String first, second;

	public an(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
