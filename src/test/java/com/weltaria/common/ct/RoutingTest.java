package com.weltaria.common.ct;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.weltaria.common.UserApp;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.shouzhuan.Device;
import com.weltaria.shouzhuan.serves.LoginAct;
import com.weltaria.shouzhuan.serves.MissionInfoAct;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	@Test
	public void urlsOpenTheirScreensWithStringExtras() {
		UserApp.curApp().onAppStart();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();

		// The leading & is tolerated and the extras stay strings, so "011" keeps its leading zero.
		assertTrue(CtUrlHelper.gotoURL(act, null, "act://MissionInfo/?&itemId=7&taskType=011"));
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(MissionInfoAct.class.getName(), it.getComponent().getClassName());
		assertEquals("7", it.getStringExtra("itemId"));
		assertEquals("011", it.getStringExtra("taskType"));

		// a name registered with a class that is not there, and an unregistered one, open nothing
		CtUrlHelper.registerActParser("Gone", "com.weltaria.shouzhuan.GoneAct");
		assertFalse(CtUrlHelper.gotoURL(act, null, "act://Gone/?itemId=1"));
		assertFalse(CtUrlHelper.gotoURL(act, null, "act://Nowhere/"));
		// Neither refused call may have started an activity.
		assertNull(shadowOf(act).getNextStartedActivity());

		assertTrue(CtUrlHelper.gotoURL(act, null, "app://login/?returnurl=refresh"));
		it = shadowOf(act).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), it.getComponent().getClassName());
		assertEquals("refresh", it.getStringExtra("returnurl"));

		// The url parameter must arrive whole, keeping its own ?, & and =, rather than being split
		// like the other parameters.
		assertTrue(CtUrlHelper.gotoURL(act, null, "app://showweb/?title=联系方式&url=http://a.b/c?x=1&y=2"));
		it = shadowOf(act).getNextStartedActivity();
		assertEquals(ShowWebView.class.getName(), it.getComponent().getClassName());
		assertEquals("联系方式", it.getStringExtra("title"));
		assertEquals("http://a.b/c?x=1&y=2", it.getStringExtra("url"));

		// Other schemes go out as ACTION_VIEW with the raw URL as data; started from the
		// application context, the intent needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue(CtUrlHelper.gotoURL(Device.app(), null, "market://details?id=com.a"));
		it = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://details?id=com.a", it.getDataString());
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void aSignInFirstReplyLeadsToTheLoginScreen() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		UserApp.curApp().onAppStart();
		// Any other error text returns false; the sign-in-first text shows a dialog whose positive
		// button leads to LoginAct.
		assertFalse(CtUrlHelper.showLoginError(act, "余额不足"));
		assertTrue(CtUrlHelper.showLoginError(act, "请先登录"));
		android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginAct.class.getName(), Device.until(() -> shadowOf(act).getNextStartedActivity()).getComponent().getClassName());
	}
}
