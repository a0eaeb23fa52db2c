/*
 * Exercises sign-in through LoginAct against Device.backend: switching user from the account tab,
 * refused sign-ins, and signing out and then in again. newAccount registers a backend user whose
 * password is encoded with EncryptUtil.encryptLoginPass. typeAndSubmit opens the login screen,
 * fills both fields and taps OK. Each test then waits with Device.until for the asynchronous
 * outcome and checks the session, the saved preferences and the user properties held by
 * NetUserApp.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.shouzhuan.serves.LoginAct;
import com.weltaria.shouzhuan.serves.MyCenterAct;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static String newAccount(String prefix) throws Exception {
		// The suffix is the current user count, so every call in a run gets a fresh name, e.g.
		// "tom3" when three users exist.
		String name = prefix + Device.backend.users.size();
		// The backend stores the encoded form of secret1, so tests type the plain secret1.
		Device.backend.newUser(name, EncryptUtil.encryptLoginPass("secret1"), "");
		return name;
	}

	static LoginAct typeAndSubmit(Intent loginIntent, String name, String pwd) {
		LoginAct login = Device.start(loginIntent);
		((EditText) login.findViewById(R.id.edt_username)).setText(name);
		((EditText) login.findViewById(R.id.edt_password)).setText(pwd);
		login.findViewById(R.id.btn_ok).performClick();
		return login;
	}

	@Test
	public void changeUserSignsInAndRefreshesTheAskingScreen() throws Exception {
		String name = newAccount("tom");
		// Marking this version as already started makes the splash go straight to the main screen
		// instead of the guide.
		UserApp.setLastVer(Device.app());
		Robolectric.buildActivity(StartAct.class).setup();
		ActivityController<MainActGroup> main = Robolectric.buildActivity(MainActGroup.class, Device.nextStarted()).setup();
		// Index 3 is the account tab, whose current activity is MyCenterAct.
		main.get().doClickMenuButton(3);
		MyCenterAct me = (MyCenterAct) main.get().getLocalActivityManager().getCurrentActivity();
		View change = Device.until(() -> me.findViewById(R.id.btn_changeuser));
		change.performClick();
		Intent loginIntent = Device.nextStarted();
		assertEquals("refresh", loginIntent.getStringExtra("returnurl"));

		// The main screen is paused while the login screen is in front, so the later resume is
		// what brings the account tab back.
		main.pause();
		LoginAct login = typeAndSubmit(loginIntent, name, "secret1");
		Device.until(login::isFinishing);
		NetUserApp app = NetUserApp.curApp();
		assertEquals(name, app.getUserName());
		assertEquals(name, app.getSharePrefParamValue("lastUserName", null));
		assertEquals(EncryptUtil.encryptLoginPass("secret1"), app.getSharePrefParamValue("lastPassword", null));
		// A typed sign-in must not be marked with the client-account value that start-up sign-in
		// uses.
		assertNotEquals("LOGIN_BY_CLIENT", app.getUserProps().get("LOGINPWD"));

		main.resume();
		// Waits until the account screen has rebuilt itself and hidden tv_memo, which shows it now
		// reflects the signed-in user.
		Device.until(() -> me.findViewById(R.id.btn_changeuser) != null
				&& ((TextView) me.findViewById(R.id.tv_memo)).getVisibility() == View.GONE);
	}

	@Test
	public void signInRefusals() throws Exception {
		String name = newAccount("ann");
		UserApp.curApp().onAppStart();
		Intent intent = new Intent(Device.app(), LoginAct.class);

		typeAndSubmit(intent, name, "wrong");
		Device.until(() -> StartTest.shownAlert("用户名或密码错误"));
		assertFalse(NetUserApp.curApp().isLoggedIn());

		// Raising the backend's minimum version makes the sign-in demand an update; the finally
		// block restores 2.0 so later tests are unaffected.
		Device.backend.catalogue.getAsJsonObject("version").addProperty("min", "9.0");
		try {
			typeAndSubmit(intent, name, "secret1");
			AlertDialog update = Device.until(() -> StartTest.shownAlert("您的版本过低"));
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent download = Device.nextStarted();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals("http://127.0.0.1:18090/files/shouzhuan.apk?refcode=", download.getDataString());
		} finally {
			Device.backend.catalogue.getAsJsonObject("version").addProperty("min", "2.0");
		}

		// Installing a package and saving the install list, once the online CHEAT_APPS setting has
		// loaded, makes the next sign-in fail with a toast.
		PackageInfo cheat = new PackageInfo();
		cheat.packageName = "org.sbtools.gamehack";
		shadowOf(Device.app().getPackageManager()).installPackage(cheat);
		WeShareApp.saveInstalPkgList(Device.app(), "org.sbtools.gamehack");
		Device.until(() -> !BaseActivityHelper.getOnlineConfigParams(Device.app(), "CHEAT_APPS").isEmpty());
		typeAndSubmit(intent, name, "secret1");
		assertEquals("设备检测异常，代码:999", ShadowToast.getTextOfLatestToast());
		// Leaves time for a late sign-in reply, so the check below would catch a session opened
		// after the toast.
		Device.run(500);
		assertFalse(NetUserApp.curApp().isLoggedIn());
	}

	@Test
	public void signOutEndsTheSessionThenAnotherAccountSignsIn() throws Exception {
		String name = newAccount("bob");
		MainActGroup group = StartTest.startToMain();
		String sid = NetUserApp.curApp().getSessionId();
		// Logout clears the saved password and the user properties at once, while the backend
		// session ends asynchronously, hence the wait.
		CtLogoutHelper.callLogout(group, false, null);
		assertFalse(NetUserApp.curApp().isLoggedIn());
		assertEquals("", UserApp.getSharePrefParamValue(Device.app(), "lastPassword", null));
		assertTrue(NetUserApp.curApp().getUserProps().isEmpty());
		Device.until(() -> !Device.backend.hasSession(sid));

		// With nobody signed in, the account tab starts LoginAct instead of opening.
		group.doClickMenuButton(3);
		LoginAct login = typeAndSubmit(Device.nextStarted(), name, "secret1");
		Device.until(login::isFinishing);
		assertEquals(name, NetUserApp.curApp().getUserName());
	}
}
