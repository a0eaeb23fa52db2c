/* Stand-in for the Umeng analytics SDK (not to be had): a plain platform name. */
package u.aly;

public enum bk {
	ANDROID
}
