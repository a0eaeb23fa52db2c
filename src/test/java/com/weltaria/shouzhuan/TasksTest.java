/*
 * Robolectric tests of the earning screens: home banners, the earn tab, the paged and filtered
 * task list, the app and market task lists, starting an app task, and the daily sign-in. Each test
 * starts the app through WeShareApp.onAppStart or StartTest.startToMain. It then reaches a screen
 * from the main group or through open(), which routes a URL from a blank activity and turns the
 * started intent into a running activity. Each check first waits with Device.until for the data it
 * reads. The list helpers take data positions and add the header count themselves.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.weltaria.common.controls.XListView;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.shouzhuan.serves.*;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/** Opens a route as the app does and starts the screen it names, once its data is shown. */
	static <A extends Activity> A open(String url, int readyId) {
		WeShareApp.curApp().onAppStart();
		// A bare Activity serves only as the context the route is launched from; the screen the
		// URL names is read back as its next started activity.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// On false the test stops here rather than later, finding no started intent.
		assertTrue(CtUrlHelper.gotoURL(from, null, url));
		A act = Device.start(shadowOf(from).getNextStartedActivity());
		// Returns only once findViewById(readyId) gives a view, so callers assert on a screen
		// where that view exists.
		Device.until(() -> act.findViewById(readyId));
		return act;
	}

	static ListView list(Activity act) {
		return (ListView) act.findViewById(R.id.ct_field_itemlist);
	}

	/**
	 * i counts data rows: with one header view, row(lv, 0) reads adapter position 1.
	 */
	static Map<?, ?> row(ListView lv, int i) {
		return (Map<?, ?>) lv.getItemAtPosition(lv.getHeaderViewsCount() + i);
	}

	static Intent tapRow(ListView lv, int i) {
		int pos = lv.getHeaderViewsCount() + i;
		// The row's view is built through the adapter so the click carries a real view; the intent
		// it started is returned for the caller to check.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		return Device.nextStarted();
	}

	static int rows(ListView lv) {
		// The adapter count includes header and footer views: 12 positions with one header and one
		// footer give 10 rows.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void homeBannersComeFromTheBackendAndOpenTheirLinks() {
		MainActGroup group = StartTest.startToMain();
		IndexAct index = (IndexAct) group.getLocalActivityManager().getCurrentActivity();
		// The ternary gives null until the banner exists and has a click listener, so the wait
		// ends only when a tap can start a screen.
		View banner = Device.until(() -> index.findViewById(R.id.img_banner) != null
				&& index.findViewById(R.id.img_banner).hasOnClickListeners() ? index.findViewById(R.id.img_banner) : null);
		banner.performClick();
		assertEquals(ApkMisListAct.class.getName(), Device.nextStarted().getComponent().getClassName());
		StartTest.swipeLeft(index.findViewById(R.id.paged_view));
		index.findViewById(R.id.img_banner).performClick();
		assertEquals(NewUserGuideAct.class.getName(), Device.nextStarted().getComponent().getClassName());
	}

	@Test
	public void earnTabListsTheWaysToEarn() {
		MainActGroup group = StartTest.startToMain();
		group.doClickMenuButton(1);
		TopMissionListAct earn = (TopMissionListAct) group.getLocalActivityManager().getCurrentActivity();
		// Entries are found by their raw route tags, placeholders included, while the started
		// intent carries the filled-in values, so {signinTaskId} arrives as itemId "1".
		View signIn = Device.until(() -> earn.getRootView().findViewWithTag("act://MissionInfo/?itemId={signinTaskId}&taskType=011"));
		signIn.performClick();
		Intent info = Device.nextStarted();
		assertEquals("1", info.getStringExtra("itemId"));
		assertEquals("011", info.getStringExtra("taskType"));
		earn.getRootView().findViewWithTag("act://MissionInfo/?itemId={shareTaskId}&taskType=013").performClick();
		assertEquals("2", Device.nextStarted().getStringExtra("itemId"));
		String[] routes = { "act://ApkMisList/", "act://AppMktMisList/", "act://MissionList/", "act://NewUserGuide/", "act://ShareApp/", "act://RankList/" };
		Class<?>[] screens = { ApkMisListAct.class, AppMktMisListAct.class, MissionListAct.class, NewUserGuideAct.class, ShareAppAct.class, RankListAct.class };
		for (int i = 0; i < routes.length; i++) {
			earn.getRootView().findViewWithTag(routes[i]).performClick();
			assertEquals(screens[i].getName(), Device.nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void taskListPagesFiltersAndOpensTheDetail() {
		StartTest.startToMain().finish();
		MissionListAct act = open("act://MissionList/", R.id.rg_mis);
		XListView lv = (XListView) list(act);
		// A first page of 10 and one load-more reaching 15 with pull-load turned off means a
		// second page of 5 ends the list.
		assertEquals(10, rows(lv));
		assertTrue(lv.isEnablePullLoad());
		lv.startLoadMore();
		Device.until(() -> rows(lv) == 15);
		assertFalse(lv.isEnablePullLoad());
		assertEquals("每日签到", row(lv, 0).get("标题"));

		act.findViewById(R.id.rb_mis_app).performClick();
		Device.until(() -> rows(lv) == 7);
		for (int i = 0; i < 7; i++)
			assertEquals("001", row(lv, i).get("任务类型"));
		Intent info = tapRow(lv, 0);
		assertEquals(MissionInfoAct.class.getName(), info.getComponent().getClassName());
		assertEquals("3", info.getStringExtra("itemId"));
		assertEquals("001", info.getStringExtra("taskType"));

		act.findViewById(R.id.rb_mis_normal).performClick();
		// Checking row 4's ID as well keeps the asserts below off rows left from the app filter.
		Device.until(() -> rows(lv) == 5 && "14".equals(row(lv, 4).get("ID")));
		// A null view suffices since the click goes by position; this task must show the version
		// alert and start nothing.
		lv.performItemClick(null, lv.getHeaderViewsCount() + 4, 0);
		assertNotNull(StartTest.shownAlert("您的程序版本太低无法执行，请升级"));
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
	}

	@Test
	public void appTaskListsMarkInstalledAppsAndMarketTasksOpenTheirDetail() {
		// Installed before the app starts, so the lists see these packages as present.
		for (String pkg : new String[] { "com.demo.notes", "com.demo.shop" }) {
			PackageInfo installed = new PackageInfo();
			installed.packageName = pkg;
			shadowOf(Device.app().getPackageManager()).installPackage(installed);
		}
		StartTest.startToMain().finish();
		ApkMisListAct apps = open("act://ApkMisList/", R.id.rg_mis);
		ListView lv = list(apps);
		assertEquals(7, rows(lv));
		assertEquals("1", row(lv, 0).get("已安装"));
		assertNull(row(lv, 1).get("已安装"));
		// Device.run(100) gives a late start time to happen before the null check below.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		Device.run(100);
		assertNull("an installed app's task does not open", shadowOf(Device.app()).getNextStartedActivity());
		assertEquals("4", tapRow(lv, 1).getStringExtra("itemId"));

		AppMktMisListAct market = open("act://AppMktMisList/", R.id.ct_field_itemlist);
		assertEquals(2, rows(list(market)));
		assertEquals("1", row(list(market), 0).get("已安装"));
		assertNull(row(list(market), 1).get("已安装"));
		Intent info = tapRow(list(market), 0);
		assertEquals("9", info.getStringExtra("itemId"));
		assertEquals("002", info.getStringExtra("taskType"));

		// The caller's parameters (here a page size) still hold after a refresh.
		for (String route : new String[] { "act://ApkMisList/?pgsize=1", "act://AppMktMisList/?pgsize=1" }) {
			Activity paged = open(route, R.id.ct_field_itemlist);
			ListView first = list(paged);
			assertEquals(1, rows(first));
			paged.findViewById(R.id.right_layout).performClick();
			// The wait ends when findViewById gives a ListView other than first, once the tap has
			// put a new list in place; the route is the assert message.
			Device.until(() -> list(paged) != first && list(paged) != null);
			assertEquals(route, 1, rows(list(paged)));
		}
	}

	@Test
	public void appTaskStartsAtTheBackendWithTheLoginGateAndTheTwoMinuteLimit() {
		WeShareApp.curApp().onAppStart();
		// The controller is kept so the same screen can be paused and resumed after signing in.
		ActivityController<MissionInfoAct> ctl = Robolectric.buildActivity(MissionInfoAct.class,
				new Intent(Device.app(), MissionInfoAct.class).putExtra("itemId", "4").putExtra("taskType", "001")).setup();
		MissionInfoAct info = ctl.get();
		Button start = Device.until(() -> (Button) info.findViewById(R.id.btn_start));
		assertEquals("下载安装", start.getText().toString());
		start.performClick();
		assertEquals(LoginAct.class.getName(), Device.nextStarted().getComponent().getClassName());
		assertEquals("1", WeShareApp.curApp().getGParamValue("RefreshList"));

		StartTest.startToMain().finish();
		// Pause and resume make the screen reload; the test waits for RefreshInfo to be null
		// before reading the button again.
		ctl.pause().resume();
		Device.until(() -> WeShareApp.curApp().getGParamValue("RefreshInfo") == null);
		Button start2 = Device.until(() -> (Button) info.findViewById(R.id.btn_start));
		start2.performClick();
		Intent mine = Device.nextStarted();
		assertEquals(MyMissionInfoAct.class.getName(), mine.getComponent().getClassName());
		assertEquals("1", mine.getStringExtra("autoexc"));
		String userTaskId = mine.getStringExtra("itemId");
		// get() fails the test when no backend user task has this id; the one found must belong to
		// task 4.
		assertEquals("4", Device.backend.userTasks.stream().filter(t -> String.valueOf(t.id).equals(userTaskId)).findFirst().get().task.get("ID"));
		assertTrue(info.isFinishing());

		// A second app task started right after the first gets the too-frequent alert, the limit
		// the method name calls two minutes.
		MissionInfoAct other = open("act://MissionInfo/?&itemId=5&taskType=001", R.id.btn_start);
		other.findViewById(R.id.btn_start).performClick();
		assertNotNull(StartTest.shownAlert("您做任务操作太频繁，请稍后重试"));

		PackageInfo map = new PackageInfo();
		map.packageName = "com.demo.map";
		shadowOf(Device.app().getPackageManager()).installPackage(map);
		MissionInfoAct installed = open("act://MissionInfo/?&itemId=7&taskType=001", R.id.btn_start);
		assertEquals("打开应用", ((Button) installed.findViewById(R.id.btn_start)).getText().toString());
		installed.findViewById(R.id.btn_start).performClick();
		assertNotNull(StartTest.shownAlert("您已经安装过此应用，无法得分，请更换其它应用"));
	}

	@Test
	public void dailySignInOncePerDay() {
		StartTest.startToMain().finish();
		MissionInfoAct info = open("act://MissionInfo/?itemId=1&taskType=011", R.id.btn_start);
		Button start = (Button) info.findViewById(R.id.btn_start);
		assertEquals("签     到", start.getText().toString());
		start.performClick();
		Device.until(() -> StartTest.shownAlert("签到成功，获得10积分"));
		assertEquals("已签到 1 天", ((TextView) info.findViewById(R.id.tv_abstract)).getText().toString());
		assertEquals(1, AccountsTest.me().signalldays);
		assertEquals(10, AccountsTest.me().score);
		start.performClick();
		Device.until(() -> StartTest.shownAlert("今天已经签到过了，明天再来吧"));
		assertEquals(10, AccountsTest.me().score);
		// get returns an Object, so this compares against Integer 1: the property must be held as
		// an Integer, not "1" or a Long.
		assertEquals(1, NetUserApp.curApp().getUserProps().get("SIGNALLDAYS"));
	}
}
