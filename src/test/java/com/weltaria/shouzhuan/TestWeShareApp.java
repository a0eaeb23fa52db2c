/*
 * Hooks WeShareApp's creation and shutdown so every Robolectric test gets its own Android id and
 * Device's backend.
 */
package com.weltaria.shouzhuan;

import java.util.UUID;

import android.provider.Settings;

/**
 * Robolectric's test application for WeShareApp: each test is a new device (its own Android id),
 * and the backend stand-in is up before the app starts, as a server is. Everything else is
 * WeShareApp's own.
 */
public class TestWeShareApp extends WeShareApp {
	@Override
	public void onCreate() {
		// Only the read of Device.backend matters, and it must come before super.onCreate(); the
		// hash is discarded.
		Device.backend.hashCode();
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		super.onCreate();
	}

	/** At a test's end: lets the requests still on their way land in this test, not the next. */
	@Override
	public void onTerminate() {
		Device.run(300);
		super.onTerminate();
	}
}
