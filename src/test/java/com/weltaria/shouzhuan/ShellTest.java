/*
 * Covers the main screen's options menu and the static pages reached from the about and login
 * screens. Menu items are passed to onMenuItemSelected as RoboMenuItems carrying the menu ids.
 * click taps a view and returns the intent that the tap started, so each assertion checks the
 * target activity or the url extra it carries. Changes to the backend catalogue are undone in
 * finally, so other tests see the usual version.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.act.HelpAct;
import com.weltaria.common.act.PolicyAct;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.shouzhuan.serves.AboutAct;
import com.weltaria.shouzhuan.serves.LoginAct;
import com.weltaria.shouzhuan.serves.ShareAppAct;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Expects the tap to start an activity, and returns that activity's intent.
	 */
	static Intent click(Activity act, int id) {
		act.findViewById(id).performClick();
		return Device.nextStarted();
	}

	@Test
	public void optionsMenuChecksUpdatesSharesTakesFeedbackAndCloses() {
		MainActGroup group = StartTest.startToMain();
		group.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_update));
		// With the catalogue at the app's own version, the update check reports that it is
		// current.
		Device.until(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

		// A higher catalogue version turns the check into a new-version alert whose positive
		// button opens the download.
		Device.backend.catalogue.getAsJsonObject("version").addProperty("version", "2.4");
		try {
			group.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_update));
			AlertDialog update = Device.until(() -> StartTest.shownAlert("发现新版本 2.4"));
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("http://127.0.0.1:18090/files/shouzhuan.apk", Device.nextStarted().getDataString());
		} finally {
			Device.backend.catalogue.getAsJsonObject("version").addProperty("version", "2.3");
		}

		group.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_share));
		assertEquals(ShareAppAct.class.getName(), Device.nextStarted().getComponent().getClassName());

		group.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_feedback));
		// The feedback dialog's view is the EditText itself, so the text typed into it is what the
		// backend receives on confirm.
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(feedback).getView()).setText("兑换到账很快");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(() -> Device.backend.feedback.contains("兑换到账很快"));

		group.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_close));
		assertTrue(group.isFinishing());
	}

	@Test
	public void aboutHelpPolicyAndWebPagesOpen() {
		// AboutAct is started directly, so app start-up is run by hand first.
		WeShareApp.curApp().onAppStart();
		AboutAct about = Device.start(new Intent(Device.app(), AboutAct.class));
		Intent web = click(about, R.id.layout_contacts_us);
		assertEquals(ShowWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("联系方式", web.getStringExtra("title"));
		ShowWebView page = Device.start(web);
		// Only the contact page is started to check its WebView; the other links are checked by
		// the url extra of their intent.
		assertEquals("file:///android_asset/contacts.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("file:///android_asset/policy.html", click(about, R.id.tv_policy).getStringExtra("url"));
		assertEquals("file:///android_asset/help.html", click(about, R.id.layout_questions).getStringExtra("url"));
		assertEquals(ShareAppAct.class.getName(), click(about, R.id.layout_share).getComponent().getClassName());

		HelpAct help = Device.start(click(about, R.id.layout_help));
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl());

		LoginAct login = Device.start(new Intent(Device.app(), LoginAct.class));
		// The login screen links to the same policy page that the about screen does.
		PolicyAct policy = Device.start(click(login, R.id.tv_policy));
		assertEquals("file:///android_asset/policy.html", shadowOf((WebView) policy.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}
}
