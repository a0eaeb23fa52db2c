/* Stand-in for the Umeng analytics SDK (not to be had): a plain holder of the screen resolution. */
package u.aly;

public class bi {
	final int first, second;

	public bi(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
