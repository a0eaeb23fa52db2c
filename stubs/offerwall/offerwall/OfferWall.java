/*
 * Stand-in for the vendors' offer-wall SDKs (an ad service, not rebuilt): a wall for an app id and
 * a user opens nothing real and owes no points, unless a test's own call to award() sets them.
 */
package offerwall;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class OfferWall {
	private static final Map<String, Integer> owed = new HashMap<String, Integer>();

	private final String key;

	private OfferWall(String appId, String userId) {
		key = appId + "/" + userId;
	}

	/** The wall of an app id for a user. */
	public static OfferWall init(Context ctx, String appId, String userId) {
		return new OfferWall(appId, userId);
	}

	/** Would open the vendor's list of offers; opens nothing here. */
	public void show(Context ctx) {
	}

	/** The points the wall owes the user, taken (the wall forgets them). */
	public int takePoints() {
		synchronized (owed) {
			Integer p = owed.remove(key);
			return p == null ? 0 : p;
		}
	}

	/** For a test only: the vendor credits the user with points. */
	public static void award(String appId, String userId, int points) {
		synchronized (owed) {
			owed.merge(appId + "/" + userId, points, Integer::sum);
		}
	}
}
