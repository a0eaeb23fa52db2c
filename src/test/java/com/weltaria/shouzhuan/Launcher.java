/*
 * Drives the app the way a user would, starting from its launcher intent: the splash, then the
 * guide when the splash asks for it, then the main screen, whose five tabs are clicked in turn.
 * Each stop goes to snap, which lays the window's decor view out at a fixed 480×800, draws it into
 * a bitmap and writes a numbered PNG under target/screens. The shot counter is the only shared
 * state, and it makes the file names sort in the order the screens were taken.
 */
package com.weltaria.shouzhuan;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.weltaria.common.act.GuideAct;

/**
 * The start (README): launches the app as Android does, from the manifest's launcher activity,
 * through the splash and the guide to the main screen and its tabs, saving a PNG of each screen
 * under target/screens/. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Counts the screenshots taken in one launch; snap pre-increments it, so the first file is
	 * 01_splash.png.
	 */
	int shot = 0;

	@Test
	public void launch() throws Exception {
		Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		Activity splash = Device.start(launch);
		snap(splash, "splash");
		Intent next = Device.nextStarted();
		// The guide appears only on some starts; otherwise the splash's next intent is already the
		// main screen, and next is used unchanged.
		if (next.getComponent().getClassName().equals(GuideAct.class.getName())) {
			GuideAct guide = Device.start(next);
			View pager = guide.findViewById(R.id.paged_view);
			for (int i = 0; i < 3; i++) {
				snap(guide, "guide");
				StartTest.swipeLeft(pager);
			}
			guide.findViewById(R.id.btn_start).performClick();
			next = Device.nextStarted();
		}
		MainActGroup main = Device.start(next);
		String[] tabs = { "home", "earn", "exchange", "account", "games" };
		for (int i = 0; i < tabs.length; i++) {
			main.doClickMenuButton(i);
			Device.run(1500);
			snap(main, "main_" + tabs[i]);
		}
	}

	void snap(Activity act, String name) throws Exception {
		// Runs Device for 300 before drawing, so posted work has a chance to land in the views.
		Device.run(300);
		View decor = act.getWindow().getDecorView();
		// The decor view is measured and laid out by hand because no real window sizes it here;
		// without this step it would have no size to draw into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		File f = new File(dir, String.format("%02d_%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + f);
	}
}
