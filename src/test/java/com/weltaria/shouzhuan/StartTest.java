/*
 * Covers app start: the splash signing the device into a client account, the first-start guide,
 * refusal when a cheat app is installed, each main tab, quitting with back, and the new-message
 * prompt. startToMain is the shared entry used by other test classes: it marks this version as
 * started so the splash skips the guide, runs StartAct and starts the MainActGroup it launches.
 * shownAlert and swipeLeft are reused too; one scans the shown dialogs for an alert by message
 * prefix, the other drives the guide's pager with a synthetic drag.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.act.GuideAct;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.shouzhuan.serves.ExchangeCenterAct;
import com.weltaria.shouzhuan.serves.GameListAct;
import com.weltaria.shouzhuan.serves.IndexAct;
import com.weltaria.shouzhuan.serves.LoginAct;
import com.weltaria.shouzhuan.serves.MyCenterAct;
import com.weltaria.shouzhuan.serves.MyMsgListAct;
import com.weltaria.shouzhuan.serves.TopMissionListAct;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** From the launcher through the splash to the main screen, as a version's later start. */
	static MainActGroup startToMain() {
		// Without this, the version's first start would route to GuideAct and the assertion below
		// would fail.
		UserApp.setLastVer(Device.app());
		Robolectric.buildActivity(StartAct.class).setup();
		Intent main = Device.nextStarted();
		assertEquals(MainActGroup.class.getName(), main.getComponent().getClassName());
		return Device.start(main);
	}

	/** The alert shown last whose message starts with text, or null. */
	static AlertDialog shownAlert(String text) {
		AlertDialog found = null;
		// Every shown dialog is checked and the last match kept; String.valueOf turns a missing
		// message into "null", so such dialogs don't throw.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(text))
				found = (AlertDialog) d;
		return found;
	}

	@Test
	public void startSignsTheDeviceInToAClientAccountAndOpensTheHomeTab() {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		// Installed before start, so the install list saved at start-up includes it.
		shadowOf(Device.app().getPackageManager()).installPackage(game);
		MainActGroup group = startToMain();
		NetUserApp app = NetUserApp.curApp();
		assertTrue(app.isLoggedIn());
		assertEquals("LOGIN_BY_CLIENT", app.getUserProps().get("LOGINPWD"));
		Backend.User user = Device.backend.users.stream()
				.filter(u -> u.refcode.equals(app.getUserProps().get("REFCODE"))).findFirst().get();
		// The client account has an empty username until someone signs in with a name.
		assertEquals("", user.username);
		assertEquals("0001", WeShareApp.curApp().getAppRefCode());
		assertEquals("广东省深圳市", WeShareApp.curApp().myIpAddress);
		// Commas on both sides make the match exact, so a package whose name only contains
		// com.example.game does not count.
		assertTrue(("," + WeShareApp.getInstallPkgList(app) + ",").contains(",com.example.game,"));

		IndexAct index = (IndexAct) group.getLocalActivityManager().getCurrentActivity();
		// Only the home tab's view is in the container.
		assertEquals(1, group.container.getChildCount());
		assertTrue(group.menuBtns.get(0).isSelected());
		assertEquals("手赚", ((TextView) index.findViewById(R.id.middle_title)).getText().toString());
		// a new user (level 1) is told how the app works
		assertTrue(shownAlert("本应用不能直接获得游戏道具").isShowing());
	}

	@Test
	public void firstStartOfAVersionShowsTheGuideUntilItsStartButton() {
		// setLastVer is not called, so this is the version's first start; the assertion below
		// shows that StartAct records it.
		Robolectric.buildActivity(StartAct.class).setup();
		Intent guideIntent = Device.nextStarted();
		assertEquals(GuideAct.class.getName(), guideIntent.getComponent().getClassName());
		assertFalse(UserApp.isFirstStartVer(Device.app()));

		GuideAct guide = Device.start(guideIntent);
		View pager = guide.findViewById(R.id.paged_view);
		// The start button stays hidden on the first two pages and appears only after the second
		// swipe.
		for (int page = 0; page < 2; page++) {
			assertEquals(View.GONE, guide.findViewById(R.id.btn_start).getVisibility());
			swipeLeft(pager);
		}
		View start = guide.findViewById(R.id.btn_start);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(MainActGroup.class.getName(), Device.nextStarted().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	static void swipeLeft(View v) {
		// The view is laid out at 480×800 so the pager has a width to page over; the drag runs
		// from x 400 to 100 within 20 ms, right to left, which turns to the next page.
		v.layout(0, 0, 480, 800);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	@Test
	public void aCheatAppClearsTheSavedPasswordAndSkipsSignIn() {
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "com.cheat.speedhack";
		shadowOf(Device.app().getPackageManager()).installPackage(cheat);
		// Waits for the online config to list cheat apps, so the installed package is recognised
		// at start.
		Device.until(() -> !BaseActivityHelper.getOnlineConfigParams(Device.app(), "CHEAT_APPS").isEmpty());
		UserApp.setSharePrefParamValue(Device.app(), "lastPassword", "saved");

		MainActGroup group = startToMain();
		assertFalse(NetUserApp.curApp().isLoggedIn());
		assertEquals("", UserApp.getSharePrefParamValue(Device.app(), "lastPassword", null));

		// the exchange and my-account tabs ask for sign-in and keep the home tab
		((View) group.menuBtns.get(2).getParent()).performClick();
		Intent login = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
		assertEquals("refresh", login.getStringExtra("returnurl"));
		((View) group.menuBtns.get(3).getParent()).performClick();
		assertEquals(LoginAct.class.getName(), Device.nextStarted().getComponent().getClassName());
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof IndexAct);
		assertTrue(group.menuBtns.get(0).isSelected());
	}

	@Test
	public void eachTabOpensWithItsData() {
		MainActGroup group = startToMain();
		Class<?>[] tabs = { IndexAct.class, TopMissionListAct.class, ExchangeCenterAct.class, MyCenterAct.class, GameListAct.class };
		// Going from the last tab to the first makes every click a real switch, ending on home.
		for (int i = tabs.length - 1; i >= 0; i--) {
			((View) group.menuBtns.get(i).getParent()).performClick();
			assertTrue(group.menuBtns.get(i).isSelected());
			assertEquals(tabs[i], group.getLocalActivityManager().getCurrentActivity().getClass());
		}
		// Each tab's content view appears asynchronously, so the test waits for it; a new client
		// account has 0 points.
		group.doClickMenuButton(2);
		ExchangeCenterAct exchange = (ExchangeCenterAct) Device.until(() -> group.getLocalActivityManager()
				.getCurrentActivity().findViewById(R.id.layout_ex_qq) != null ? group.getLocalActivityManager().getCurrentActivity() : null);
		assertEquals("我当前的积分: 0", ((TextView) exchange.findViewById(R.id.tv_title)).getText().toString());
		group.doClickMenuButton(3);
		MyCenterAct me = (MyCenterAct) Device.until(() -> group.getLocalActivityManager()
				.getCurrentActivity().findViewById(R.id.tv_refcode) != null ? group.getLocalActivityManager().getCurrentActivity() : null);
		assertTrue(((TextView) me.findViewById(R.id.tv_refcode)).getText().toString()
				.endsWith(": " + NetUserApp.curApp().getUserProps().get("REFCODE")));
		group.doClickMenuButton(4);
		GameListAct games = (GameListAct) Device.until(() -> group.getLocalActivityManager()
				.getCurrentActivity().findViewById(R.id.ct_field_itemlist) != null ? group.getLocalActivityManager().getCurrentActivity() : null);
		assertEquals(4, ((ListView) games.findViewById(R.id.ct_field_itemlist)).getAdapter().getCount());
	}

	@Test
	public void backAsksToQuitThenShowsTheExitPageAndSignsOut() {
		MainActGroup group = startToMain();
		String sid = NetUserApp.curApp().getSessionId();
		// Down and up are both sent, as a real key press would send them.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = shownAlert("完成任务，可兑换Q币，确定要退出吗？");
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ExitAct.class.getName(), Device.nextStarted().getComponent().getClassName());
		assertTrue(group.isFinishing());
		assertFalse(NetUserApp.curApp().isLoggedIn());
		Device.until(() -> !Device.backend.hasSession(sid));
	}

	@Test
	public void mainScreenOffersANewMessage() {
		// Even with a newer LASTMSGTIME, a signed-out user gets no prompt.
		UserApp.setSharePrefParamValue(Device.app(), "LAST_READ_MSG_TIME", "2026-01-01 08:00");
		NetUserApp.curApp().getUserProps().put("LASTMSGTIME", "2026-01-01 08:01");
		MainActGroup group = Device.start(new Intent(Device.app(), MainActGroup.class));
		assertNull("signed out: no prompt", shownAlert("您有新的消息"));
		group.finish();

		// After sign-in, a message time later than the last one read brings the prompt, whose
		// positive button opens the message list.
		startToMain();
		// a message later than the last one read
		UserApp.setSharePrefParamValue(Device.app(), "LAST_READ_MSG_TIME", "2000-01-01 00:00");
		NetUserApp.curApp().getUserProps().put("LASTMSGTIME", "2026-01-01 08:01");
		MainActGroup again = Device.start(new Intent(Device.app(), MainActGroup.class));
		AlertDialog msg = shownAlert("您有新的消息");
		msg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MyMsgListAct.class.getName(), Device.nextStarted().getComponent().getClassName());
		again.finish();
	}
}
