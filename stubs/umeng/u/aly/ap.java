/* Stand-in for the Umeng analytics SDK (not to be had): a plain header holder. */
package u.aly;

public class ap {
}
