/*
 * Robolectric tests of the ad-wall screens. The wall list sends each row to the info activity for
 * that row's type, and an info page launches its wall and credits the points the wall reports. A
 * city on the online blacklist is refused. Each test starts signed in, drives views directly, and
 * checks results both on screen and in the records of Device.backend.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.shouzhuan.adswall.*;

import offerwall.OfferWall;

@RunWith(RobolectricTestRunner.class)
public class AdsWallTest {

	@Before
	public void signedIn() {
		// Runs the start-up flow through to the main screen and then closes it, so each test
		// begins with a signed-in user whose score and records are held by Device.backend.
		StartTest.startToMain().finish();
	}

	@Test
	public void wallListOpensEachWallByItsType() {
		AdsWallListAct list = TasksTest.open("act://AdsWallList/", R.id.ct_field_itemlist);
		ListView lv = TasksTest.list(list);
		assertEquals(5, TasksTest.rows(lv));
		Intent dianjoy = TasksTest.tapRow(lv, 0);
		assertEquals(DianJoyAdsWallInfoAct.class.getName(), dianjoy.getComponent().getClassName());
		assertEquals("0", dianjoy.getStringExtra("itemId"));
		assertEquals(YoumiAdsWallInfoAct.class.getName(), TasksTest.tapRow(lv, 1).getComponent().getClassName());
		assertEquals(DtnAdsWallInfoAct.class.getName(), TasksTest.tapRow(lv, 4).getComponent().getClassName());
		// Row 3 is clicked directly instead of through tapRow because its type is one this build
		// cannot open. It starts no activity and shows the version-too-low alert instead.
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 0);
		assertNotNull(StartTest.shownAlert("您的程序版本太低无法执行，请升级"));
	}

	@Test
	public void wallPageOpensTheWallAndAddsThePointsItReports() {
		// The wall activity below is built straight from an intent rather than reached through the
		// main screen, so the app's start hook is run by hand first.
		WeShareApp.curApp().onAppStart();
		ActivityController<YoumiAdsWallInfoAct> ctl = Robolectric.buildActivity(YoumiAdsWallInfoAct.class,
				new Intent(Device.app(), YoumiAdsWallInfoAct.class).putExtra("itemId", "1")).setup();
		YoumiAdsWallInfoAct wall = ctl.get();
		// The start button appears only once the page has loaded its data, so the test waits for
		// it instead of reading it right after setup.
		Button start = Device.until(() -> (Button) wall.findViewById(R.id.btn_start));
		assertTrue(((TextView) wall.findViewById(R.id.tv_details)).getText().toString().startsWith("【温馨提示】"));
		wall.findViewById(R.id.tv_contacts_us).performClick();
		Intent contacts = Device.nextStarted();
		assertEquals(ShowWebView.class.getName(), contacts.getComponent().getClassName());
		assertEquals("联系客服", contacts.getStringExtra("title"));

		// After a press, the button shows the launching text. OfferWall.award then credits 50
		// points to the current user's REFCODE under the wall's key.
		start.performClick();
		assertEquals("正在启动..", start.getText().toString());
		OfferWall.award("ym-55c0e9", (String) NetUserApp.curApp().getUserProps().get("REFCODE"), 50);
		// The reported points are picked up on pause and resume. The toast, the score and the
		// backend's score record are checked only after that.
		ctl.pause().resume();
		Device.until(() -> "恭喜获得50积分，积分已到账".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50, AccountsTest.me().score);
		assertEquals("有米积分墙获得积分", Device.backend.scores.get(Device.backend.scores.size() - 1).get("标题"));
		// A second resume with no new award must not credit again. After another 500 ms of device
		// time the score is still 50.
		ctl.pause().resume();
		Device.run(500);
		assertEquals("points are added once", 50, AccountsTest.me().score);
	}

	@Test
	public void aBlacklistedCityCannotOpenTheWall() {
		// BLACK_CITY is a comma-separated list of code:name pairs in the backend's online config.
		Device.backend.catalogue.getAsJsonObject("config").addProperty("BLACK_CITY", "018:广州,016:深圳");
		try {
			// The config is reloaded and awaited until the cached online params contain the city,
			// because the wall reads the blacklist from those params.
			NetUserApp.curApp().loadOnlineConfig();
			Device.until(() -> BaseActivityHelper.getOnlineConfigParams(Device.app(), "BLACK_CITY").contains("深圳"));
			YoumiAdsWallInfoAct youmi = TasksTest.open("act://YoumiAdsWallInfo/?itemId=1", R.id.btn_start);
			youmi.findViewById(R.id.btn_start).performClick();
			assertNotNull(StartTest.shownAlert("无法打开应用列表"));
			// The refused wall keeps its button on the normal label rather than switching to the
			// launching text.
			assertEquals("打开应用列表", ((Button) youmi.findViewById(R.id.btn_start)).getText().toString());

			// The other wall type is not held back by the blacklist and goes on to launch.
			DianJoyAdsWallInfoAct dianjoy = TasksTest.open("act://DianJoyAdsWallInfo/?itemId=0", R.id.btn_start);
			dianjoy.findViewById(R.id.btn_start).performClick();
			assertEquals("正在启动..", ((Button) dianjoy.findViewById(R.id.btn_start)).getText().toString());
		} finally {
			// Device.backend is static and shared by every test in the JVM, so the blacklist is
			// cleared in finally. A leftover entry would refuse walls in later tests.
			Device.backend.catalogue.getAsJsonObject("config").addProperty("BLACK_CITY", "");
		}
	}
}
