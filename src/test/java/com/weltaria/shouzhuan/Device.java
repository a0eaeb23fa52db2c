/*
 * Shared device-side harness for every test class. A static initializer starts one Backend on the
 * port named by the app's own resources. Static helpers then advance the main looper's clock, wait
 * for conditions, and do the system's part in starting activities, services and manifest
 * receivers. The backend, the port, the service map and startId persist for the whole JVM, so each
 * test must undo what it changes there.
 */
package com.weltaria.shouzhuan;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The device side of the tests and the start: runs the backend stand-in on the setting's port
 * (with the JVM's proxy pointed at it for the outside IP lookup), moves the main looper's clock,
 * and starts the activities Android would start.
 */
public class Device {
	/**
	 * One instance for the JVM, created in the static block. Tests read and change its users,
	 * tasks, scores and catalogue directly.
	 */
	public static final Backend backend;
	public static final int port;

	static {
		try {
			String arrays = new String(Files.readAllBytes(new File("src/main/res/values/arrays.xml").toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher(arrays);
			m.find();
			backend = new Backend(new File("stubs/server/data.json"));
			port = Integer.parseInt(m.group(1));
			backend.start(port);
			// From here on, every plain HTTP request in the JVM is routed through the backend's
			// port, including requests addressed to outside hosts.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", m.group(1));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper's clock run for ms, background threads in real time. */
	public static void run(long ms) {
		// Works in 50 ms slices, each moving the looper clock 50 ms and then sleeping 10 ms of
		// real time so background threads progress. For example, run(500) is 10 slices and about
		// 100 ms of real time. Any ms from 1 to 50 still runs one whole slice, and 0 runs none.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the device until what gives non-null (or true), for at most 15 s of real time. */
	public static <T> T until(Supplier<T> what) {
		// The condition is checked before each slice, so one already met returns without moving
		// the clock. Any non-null value other than Boolean.FALSE counts as met. The deadline is
		// wall-clock time, so how much device time passes first depends on machine speed.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			T v = what.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			run(50);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity the app asked Android to start, once it has. */
	public static Intent nextStarted() {
		// Robolectric hands each started activity out once, so a second call waits for a newer
		// start rather than returning the same intent.
		return until(() -> shadowOf(app()).getNextStartedActivity());
	}

	/**
	 * The service map belongs to one Application. Each test gets a fresh Application, and
	 * comparing against servicesApp drops service instances left over from an earlier test.
	 */
	private static Application servicesApp;
	private static final java.util.Map<String, android.app.Service> services = new java.util.HashMap<String, android.app.Service>();
	/**
	 * Keeps increasing across all deliveries and tests, so each onStartCommand call gets a
	 * distinct start id.
	 */
	private static int startId = 0;

	/** Hands each service start the app asked for to its service, created once, as Android does. */
	public static void deliverServiceStarts() {
		if (servicesApp != app()) {
			services.clear();
			servicesApp = app();
		}
		Intent it;
		// Drains the queue of started services. A service is built and created only on the first
		// intent for its class, and every intent then reaches onStartCommand with flags 0.
		while ((it = shadowOf(app()).getNextStartedService()) != null) {
			String cls = it.getComponent().getClassName();
			if (!services.containsKey(cls)) {
				try {
					services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(android.app.Service.class)).create().get());
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			services.get(cls).onStartCommand(it, 0, ++startId);
		}
	}

	/** Installs an app with a launcher activity, then tells the system as Android does (PACKAGE_ADDED). */
	public static void installApp(String pkg, boolean announce) {
		android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(pi);
		// The package gets a launcher activity named pkg + ".Main", so resolving the package's
		// launch intent finds something to start.
		android.content.ComponentName main = new android.content.ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		// With announce false the package is installed silently. Tests use this when the app
		// should find the package already present rather than react to its arrival.
		if (announce)
			deliverToManifestReceivers(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + pkg)));
	}

	/**
	 * Delivers a system broadcast to the manifest receivers whose filters match it, as Android does
	 * (Robolectric's own delivery leaves out filters with a data scheme, as PACKAGE_ADDED's has).
	 */
	public static void deliverToManifestReceivers(Intent intent) {
		// Each matching receiver is a new instance made through its no-argument constructor. The
		// run(50) at the end lets work the receivers post to the main looper take place.
		for (android.content.pm.ResolveInfo ri : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((android.content.BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance())
						.onReceive(app(), intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		run(50);
	}

	/** Puts an app in front, as the usage events report it (the running tasks hold only the app's own). */
	public static void inFront(String pkg) {
		shadowOf((android.app.usage.UsageStatsManager) app().getSystemService(android.content.Context.USAGE_STATS_SERVICE))
				.addEvent(pkg, System.currentTimeMillis(), android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/** Starts the activity an intent names, as Android does. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A start(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must be explicit. setup()
			// takes the activity through create, start and resume, and makes it visible.
			Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
