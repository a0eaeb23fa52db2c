/*
 * End-to-end tests of the task flow. Starting a task from its info screen makes the backend create
 * a user task. The user's own task screen then walks its steps (download and install, run for a
 * while, market install, share) while Device does the system's part and the backend credits points
 * per finished step. Tests read and set a user task's step and done flag in
 * Device.backend.userTasks instead of replaying earlier steps.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.shouzhuan.serves.*;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DoTaskTest {

	@Before
	public void aDeviceWithStorageSignedIn() {
		// External storage is mounted and given plenty of free blocks, because the download steps
		// in these tests write under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		StartTest.startToMain().finish();
	}

	static Backend.UserTask myTask(String taskId) {
		Backend.User me = AccountsTest.me();
		// Matches on the very same User object (==) and on the task's catalogue ID. Returns the
		// first such user task, or null if none has been started.
		return Device.backend.userTasks.stream().filter(t -> t.user == me && t.task.get("ID").equals(taskId)).findFirst().orElse(null);
	}

	/** The user task as the app starts it (reqType 22), at the given step. */
	static Backend.UserTask startedTask(String taskId, int step) {
		// Starting the task here is what creates the user task. nextStarted waits until the app
		// opens the next screen, and myTask then reads the record. Setting step directly jumps to
		// the step under test.
		MissionInfoAct info = TasksTest.open("act://MissionInfo/?&itemId=" + taskId + "&taskType=001", R.id.btn_start);
		info.findViewById(R.id.btn_start).performClick();
		Device.nextStarted();
		Backend.UserTask ut = myTask(taskId);
		ut.step = step;
		return ut;
	}

	static MyMissionInfoAct openMyTask(Backend.UserTask ut) {
		// MyMissionInfo takes the user task's own id as itemId, not the catalogue task ID that
		// MissionInfo takes.
		return TasksTest.open("act://MyMissionInfo/?&itemId=" + ut.id + "&taskType=001", R.id.btn_exec);
	}

	@Test
	public void installThenRunAnAppTaskStepByStep() {
		MissionInfoAct info = TasksTest.open("act://MissionInfo/?&itemId=5&taskType=001", R.id.btn_start);
		info.findViewById(R.id.btn_start).performClick();
		Intent mine = Device.nextStarted();
		MyMissionInfoAct my = Device.start(mine);
		Button exec = Device.until(() -> (Button) my.findViewById(R.id.btn_exec));
		assertEquals("下载安装", exec.getText().toString());
		ListView steps = (ListView) my.findViewById(R.id.ct_field_flowlist);
		// Task 5 has two steps, and the button shows the first one, download and install.
		assertEquals(2, steps.getAdapter().getCount());

		// The app asks before downloading on a non-Wi-Fi network, and the positive button goes
		// ahead.
		AlertDialog mobile = Device.until(() -> StartTest.shownAlert("当前非WIFI网络"));
		mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(() -> "开始下载,文件将下载到download目录下".equals(ShadowToast.getTextOfLatestToast()));
		String ids = WeShareApp.curApp().getSharePrefParamValue("downloadIds", "");
		// downloadIds is a comma-joined list in shared preferences, and the newest ID is the text
		// after the last comma. For example, ",12,15" gives 15.
		long downloadId = Long.parseLong(ids.substring(ids.lastIndexOf(',') + 1));
		// The download start also asks for a service, which gets its intent before the download
		// completes.
		Device.deliverServiceStarts();

		DownloadManager dm = (DownloadManager) Device.app().getSystemService(Context.DOWNLOAD_SERVICE);
		assertTrue(shadowOf(shadowOf(dm).getRequest(downloadId)).getUri().toString().endsWith("/files/apk/com.demo.reader.apk"));
		// Marks the queued request successful and sends the completion broadcast. The app then
		// opens the package installer for the file and drops ",id" from downloadIds.
		shadowOf(shadowOf(dm).getRequest(downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Device.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
		Intent installer = Device.nextStarted();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertFalse(WeShareApp.curApp().getSharePrefParamValue("downloadIds", "").contains("," + downloadId));
		Device.deliverServiceStarts();

		Device.installApp("com.demo.reader", true);
		// Commas are added around both the list and the name, so a package whose name is only a
		// prefix of another entry cannot match.
		assertTrue(("," + WeShareApp.getInstallPkgList(Device.app()) + ",").contains(",com.demo.reader,"));
		Device.inFront("com.demo.reader");
		Device.deliverServiceStarts();
		Backend.UserTask ut = myTask("5");
		// With the app in front, the download step finishes first at 40 points. The run step then
		// brings the total to 70, so the run step is worth 30, as the run-step test also finds.
		Device.until(() -> ut.step == 1);
		assertEquals(40, AccountsTest.me().score);
		Device.until(() -> ut.done);
		assertEquals(70, AccountsTest.me().score);
		// Finishing the task leaves the global RefreshList flag at "1". The My Missions test
		// depends on this to reload its list once.
		assertEquals("1", WeShareApp.curApp().getGParamValue("RefreshList"));
	}

	@Test
	public void withoutTheSystemDownloaderTheAppDownloadsItselfWithProgress() {
		// Disabling the DownloadManager component leaves the system downloader unavailable, so the
		// app takes its own download path and no DownloadManager request is ever queued.
		Device.app().getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(Device.app(), DownloadManager.class),
				android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		openMyTask(startedTask("3", 0)).findViewById(R.id.btn_exec).performClick();
		AlertDialog mobile = Device.until(() -> StartTest.shownAlert("当前非WIFI网络"));
		mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent installer = Device.nextStarted();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer points at the file the app wrote. Its name starts with "notes_", and its
		// bytes are exactly what the backend serves for com.demo.notes.
		java.io.File apk = new java.io.File(installer.getData().getPath());
		assertTrue(apk.getName().startsWith("notes_"));
		assertEquals("PK placeholder package com.demo.notes\n", new String(readAll(apk)));
		Device.until(() -> "下载成功，文件在SD卡download目录下！".equals(ShadowToast.getTextOfLatestToast()));
		// Its own download path never stores a system download ID, so downloadIds stays empty.
		assertEquals("", WeShareApp.curApp().getSharePrefParamValue("downloadIds", ""));
		// Waits until no thread of a DownInstallAction inner class is alive, so the download
		// thread cannot outlive this test and touch the next test's application.
		Device.until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(com.weltaria.shouzhuan.misaction.DownInstallAction.class.getName() + "$")));
	}

	static byte[] readAll(java.io.File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void runStepCountsOnlyTimeWithTheAppInFront() {
		Backend.UserTask ut = startedTask("5", 1);
		MyMissionInfoAct my = openMyTask(ut);
		Button exec = (Button) my.findViewById(R.id.btn_exec);
		assertEquals("打开试用", exec.getText().toString());
		// At step 1 the button opens the app. With the package not yet installed, the app shows an
		// alert and starts nothing.
		exec.performClick();
		assertNotNull(StartTest.shownAlert("没有找到该应用，请重新下载安装"));

		// The package is installed without announcing it and another app is put in front. The app
		// is launched, but 4 s of device time with a different front app reports nothing.
		Device.installApp("com.demo.reader", false);
		Device.inFront("com.other.app");
		exec.performClick();
		assertEquals("com.demo.reader", Device.nextStarted().getComponent().getPackageName());
		Device.deliverServiceStarts();
		Device.run(4000);
		assertFalse("too short in front: nothing reported", ut.done);
		// Once the package is the front app, the time counts, the task finishes and 30 points are
		// credited.
		Device.inFront("com.demo.reader");
		Device.until(() -> ut.done);
		assertEquals(30, AccountsTest.me().score);
	}

	@Test
	public void aStepThisVersionCannotDoSaysSo() {
		Backend.UserTask ut = startedTask("15", 1);
		// Task 15's step 1 is a kind this version cannot do. Resetting the toast before each check
		// proves the message appears anew both on opening the screen and on pressing the button.
		ShadowToast.reset();
		MyMissionInfoAct my = openMyTask(ut);
		assertEquals("市场安装", ((Button) my.findViewById(R.id.btn_exec)).getText().toString());
		assertEquals("无效操作类型", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		my.findViewById(R.id.btn_exec).performClick();
		assertEquals("无效操作类型", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void marketTaskOpensTheMarketAndTheInstallIsReported() {
		MissionInfoAct info = TasksTest.open("act://MissionInfo/?&itemId=9&taskType=002", R.id.btn_start);
		info.findViewById(R.id.btn_start).performClick();
		// With no market installed, the app offers to download one, and yes opens the market APK
		// from the backend's files.
		AlertDialog noMarket = StartTest.shownAlert("您没有安装应用商店");
		noMarket.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.nextStarted().getDataString().endsWith("/files/apk/com.market.store.apk"));

		Device.installApp("com.market.store", false);
		info.findViewById(R.id.btn_start).performClick();
		assertEquals("market://details?id=com.demo.shop", Device.nextStarted().getDataString());
		Device.deliverServiceStarts();
		// Announcing the install lets the manifest receiver report it. The backend credits 80
		// points and the app toasts the result.
		Device.installApp("com.demo.shop", true);
		Device.deliverServiceStarts();
		Device.until(() -> AccountsTest.me().score == 80);
		Device.until(() -> "安装成功,获得80积分".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void shareTasksShareThroughThePlatformsAndAreCounted() {
		String refcode = AccountsTest.me().refcode;
		MissionInfoAct moments = TasksTest.open("act://MissionInfo/?&itemId=2&taskType=013", R.id.btn_start);
		assertEquals("分     享", ((Button) moments.findViewById(R.id.btn_start)).getText().toString());
		moments.findViewById(R.id.btn_start).performClick();
		// The app starts a chooser that wraps the share intent as EXTRA_INTENT. The shared text
		// carries the user's refcode both as plain text and in the link.
		Intent send = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("推广码" + refcode));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("index.html?refcode=" + refcode));
		Device.until(() -> AccountsTest.me().score == 20);
		Device.until(() -> "分享成功,获得20积分".equals(ShadowToast.getTextOfLatestToast()));
		moments.findViewById(R.id.btn_start).performClick();
		// A second share of the same task on the same day is refused with a toast.
		Device.until(() -> "今天已经分享过了，明天再来吧".equals(ShadowToast.getTextOfLatestToast()));

		MissionInfoAct weibo = TasksTest.open("act://MissionInfo/?&itemId=11&taskType=013", R.id.btn_start);
		weibo.findViewById(R.id.btn_start).performClick();
		// Task 11 first shows a dialog with an editable text. The neutral button sends the typed
		// words, which lead the shared text, and run(50) lets the app start the chooser.
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(edit).getView()).setText("手赚真好用");
		edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.run(50);
		Intent weiboSend = Device.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(weiboSend.getStringExtra(Intent.EXTRA_TEXT).startsWith("手赚真好用"));
		// Each share is worth 20 points, so the two successful shares make 40.
		Device.until(() -> AccountsTest.me().score == 40);
	}

	@Test
	public void myTaskListOpensFromMyAccountUnderTheTabsAndOpensItsTasks() {
		// Leaves one user task at step 0, so My Missions has exactly one row showing the
		// download-and-install step.
		Backend.UserTask ut = startedTask("6", 0);
		MainActGroup group = StartTest.startToMain();
		// Menu 3 opens My Account inside the tab group. Its view tagged with the list's act URL
		// opens My Missions in the same group.
		group.doClickMenuButton(3);
		MyCenterAct center = AccountsTest.loaded((MyCenterAct) group.getLocalActivityManager().getCurrentActivity(), R.id.layout_myset);
		center.getRootView().findViewWithTag("act://MyMissionList/").performClick();
		MyMissionListAct list = (MyMissionListAct) group.getLocalActivityManager().getCurrentActivity();
		Device.until(() -> list.findViewById(R.id.ct_field_itemlist));
		Device.run(500); // the list also reloads once for the RefreshList the task's start left
		// The list's decor view must be the container's first child, which shows it opened inside
		// the tabs and not as a separate activity.
		assertSame(list.getWindow().getDecorView(), group.container.getChildAt(0));
		ListView lv = TasksTest.list(list);
		assertEquals(1, TasksTest.rows(lv));
		assertEquals("下载安装", TasksTest.row(lv, 0).get("当前步骤"));
		Intent open = TasksTest.tapRow(lv, 0);
		assertEquals(MyMissionInfoAct.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(ut.id), open.getStringExtra("itemId"));
		// Once the backend marks the task done, tapping the refresh area reloads the list and the
		// finished task drops out.
		ut.done = true;
		list.findViewById(R.id.right_layout).performClick();
		Device.until(() -> TasksTest.rows(TasksTest.list(list)) == 0);

		// Pressing the My Account tab again goes back to MyCenterAct instead of staying on the
		// list.
		group.doClickMenuButton(3);
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof MyCenterAct);
	}
}
