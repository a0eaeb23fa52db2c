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
	public static final Backend backend;

	static {
		try {
			String arrays = new String(Files.readAllBytes(new File("src/main/res/values/arrays.xml").toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher(arrays);
			m.find();
			backend = new Backend(new File("stubs/server/data.json"));
			backend.start(Integer.parseInt(m.group(1)));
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
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the device until what gives non-null (or true), for at most 10 s. */
	public static <T> T until(Supplier<T> what) {
		for (int i = 0; i < 400; i++) {
			T v = what.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			run(50);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity the app asked Android to start, once it has. */
	public static Intent nextStarted() {
		return until(() -> shadowOf(app()).getNextStartedActivity());
	}

	/** Starts the activity an intent names, as Android does. */
	@SuppressWarnings("unchecked")
	public static <A extends Activity> A start(Intent intent) {
		try {
			Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
