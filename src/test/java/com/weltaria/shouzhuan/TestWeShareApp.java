package com.weltaria.shouzhuan;

/**
 * Robolectric's test application for WeShareApp: the backend stand-in is up before the app
 * starts, as a server is on a device. Everything else is WeShareApp's own.
 */
public class TestWeShareApp extends WeShareApp {
	@Override
	public void onCreate() {
		Device.backend.hashCode();
		super.onCreate();
	}
}
