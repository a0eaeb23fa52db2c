/*
 * Robolectric shadow for a class outside the public SDK: it answers false for every intent, so no
 * intent is treated as a sandbox activity and the tab activities start normally.
 */
package com.weltaria.shouzhuan;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Completes the host: LocalActivityManager (the main screen's tabs) asks this, which fails at SDK 35. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
