/*
 * End-to-end Robolectric tests for the account screens against the Backend held in Device.backend:
 * registration, account setup before exchange, editing contact details, changing the login
 * password, sharing and the new-user guide. Each screen is started with Device.start on the intent
 * the previous step launched, and loaded waits until a given view id can be found. me() finds the
 * signed-in user's backend record, so tests can both seed and check server-side state; form checks
 * are read from the toast each click leaves.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.shouzhuan.serves.*;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	static void type(android.app.Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Clicks the button and returns the toast it gave. */
	static String toastOf(View button) {
		// Resetting first means any text returned was shown by this click.
		ShadowToast.reset();
		button.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	static Backend.User me() {
		String refcode = (String) NetUserApp.curApp().getUserProps().get("REFCODE");
		// Matches the record whose refcode equals the REFCODE user property; get() throws when
		// none matches.
		return Device.backend.users.stream().filter(u -> u.refcode.equals(refcode)).findFirst().get();
	}

	static <A extends android.app.Activity> A loaded(A act, int id) {
		// The found view is discarded; the wait only holds the test back until it exists.
		Device.until(() -> act.findViewById(id));
		return act;
	}

	@Test
	public void registerChecksTheFormThenSignsTheNewAccountIn() {
		WeShareApp.curApp().onAppStart();
		WeShareApp.curApp().initAppRefCode();
		ActivityController<LoginAct> loginCtl = Robolectric.buildActivity(LoginAct.class).setup();
		// btn_ok2 on the login screen starts RegisterAct, which is started here from the recorded
		// intent.
		loginCtl.get().findViewById(R.id.btn_ok2).performClick();
		RegisterAct reg = loaded(Device.start(Device.nextStarted()), R.id.btn_submit);
		EditText refcode = (EditText) reg.findViewById(R.id.edt_refcode);
		assertEquals("0001", refcode.getText().toString());
		// The refcode field is prefilled and, with no key listener, cannot be typed into.
		assertNull(refcode.getKeyListener());

		View submit = reg.findViewById(R.id.btn_submit);
		// Each fix clears one check and exposes the next, so the toasts show the validation order:
		// name present, at least 4 characters, letters or digits only, password present, both
		// passwords equal.
		assertEquals("请输入用户名", toastOf(submit));
		type(reg, R.id.edt_username, "abc");
		assertEquals("用户名长度不能小于4位", toastOf(submit));
		type(reg, R.id.edt_username, "ab_cd");
		assertEquals("用户名只能使用英文字符或者数字", toastOf(submit));
		// Built from the user count so the name is new to this backend.
		String name = "reg" + Device.backend.users.size();
		type(reg, R.id.edt_username, name);
		assertEquals("请输入密码", toastOf(submit));
		type(reg, R.id.edt_password, "pass11");
		type(reg, R.id.edt_password2, "pass12");
		assertEquals("两次密码不一致", toastOf(submit));
		type(reg, R.id.edt_password2, "pass11");
		submit.performClick();
		AlertDialog ok = Device.until(() -> StartTest.shownAlert("注册成功，返回自动登录"));
		// The new account's refby must be the prefilled code.
		assertEquals("0001", Device.backend.findUser(name).refby);

		// Submitting again before the dialog closes must be refused, since the name now exists.
		submit.performClick();
		Device.until(() -> StartTest.shownAlert("用户名已存在，请更换"));

		// Confirming finishes the register screen; the login screen is then paused and resumed and
		// must finish with the new user signed in.
		ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(reg::isFinishing);
		loginCtl.pause().resume();
		Device.until(loginCtl.get()::isFinishing);
		assertEquals(name, NetUserApp.curApp().getUserName());
	}

	@Test
	public void accountSetupNamesTheClientAccountAndOpensTheExchangeTiles() {
		ActivityController<MainActGroup> main = Robolectric.buildActivity(MainActGroup.class, startIntent()).setup();
		// Menu button 2 shows ExchangeCenterAct inside the group's local activity manager.
		main.get().doClickMenuButton(2);
		ExchangeCenterAct exchange = loaded((ExchangeCenterAct) main.get().getLocalActivityManager().getCurrentActivity(), R.id.tv_memo);
		exchange.findViewById(R.id.layout_ex_qq).performClick();
		// Without account info the layout_ex_qq tile shows an alert instead, whose positive button
		// starts AccountInitAct.
		AlertDialog ask = StartTest.shownAlert("您还没有设置帐号基本信息，无法进行兑换");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AccountInitAct init = loaded(Device.start(Device.nextStarted()), R.id.btn_submit);
		assertEquals("0001", ((EditText) init.findViewById(R.id.edt_refcode)).getText().toString());

		View submit = init.findViewById(R.id.btn_submit);
		String name = "init" + Device.backend.users.size();
		type(init, R.id.edt_username, name);
		type(init, R.id.edt_loginpwd, "pass11");
		type(init, R.id.edt_loginpwd2, "pass11");
		// Invalid edt_phoneno and edt_alipay values are each stopped by a toast before the form is
		// sent.
		type(init, R.id.edt_phoneno, "12345");
		assertEquals("无效手机号,请重新输入", toastOf(submit));
		type(init, R.id.edt_phoneno, "13800138000");
		type(init, R.id.edt_alipay, "alipay");
		assertEquals("无效支付宝帐号，请重新输入", toastOf(submit));
		type(init, R.id.edt_alipay, "a@b.cn");
		submit.performClick();
		Device.until(init::isFinishing);
		assertEquals("设置成功，您可以进行积分兑换了", ShadowToast.getTextOfLatestToast());
		assertEquals(name, me().username);
		assertEquals("13800138000", me().phoneno);

		// Once the group is resumed and isInitedAccountInfo turns true, the same tile opens
		// ExchangeListAct with exchangeType 002.
		main.pause().resume();
		Device.until(() -> WeShareApp.curApp().isInitedAccountInfo());
		loaded(exchange, R.id.layout_ex_qq).findViewById(R.id.layout_ex_qq).performClick();
		Intent list = Device.nextStarted();
		assertEquals(ExchangeListAct.class.getName(), list.getComponent().getClassName());
		assertEquals("002", list.getStringExtra("exchangeType"));
	}

	static Intent startIntent() {
		// Walks start-up to the main group and finishes it, so the returned intent starts a fresh
		// MainActGroup after StartTest.startToMain has run.
		StartTest.startToMain().finish();
		return new Intent(Device.app(), MainActGroup.class);
	}

	@Test
	public void accountInfoShowsThenEditsThePhoneMailQqAndAlipay() {
		startIntent();
		WeShareApp.curApp().onAppStart();
		// Seeds the backend record so the info screen has a known value to show.
		me().qq = "10001";
		AccountInfoAct view = loaded(Device.start(new Intent(Device.app(), AccountInfoAct.class)), R.id.right_layout);
		// Rows are found by their template tag; once the row exists, {qq} must be filled in.
		Device.until(() -> view.getRootView().findViewWithTag("QQ号:  {qq}") != null);
		assertEquals("QQ号:  10001", ((TextView) view.getRootView().findViewWithTag("QQ号:  {qq}")).getText().toString());
		view.findViewById(R.id.right_layout).performClick();
		Intent editIntent = Device.nextStarted();
		// The edit button passes mode "1" and finishes the view-only screen; the same class
		// started with that intent is the edit form.
		assertEquals("1", editIntent.getStringExtra("mode"));
		assertTrue(view.isFinishing());

		AccountInfoAct edit = loaded(Device.start(editIntent), R.id.btn_submit);
		assertEquals("10001", ((EditText) edit.findViewById(R.id.edt_qq)).getText().toString());
		View submit = edit.findViewById(R.id.btn_submit);
		type(edit, R.id.edt_email, "bad@mail");
		assertEquals("无效电子邮件,请重新输入", toastOf(submit));
		type(edit, R.id.edt_email, "me@mail.cn");
		type(edit, R.id.edt_qq, "10a");
		assertEquals("无效QQ号,请重新输入", toastOf(submit));
		type(edit, R.id.edt_qq, "20002");
		type(edit, R.id.edt_alipay, "13900139000");
		// Only valid values reach the backend, checked on the user record afterwards.
		submit.performClick();
		Device.until(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("20002", me().qq);
		assertEquals("me@mail.cn", me().email);
		assertEquals("13900139000", me().alipay);
	}

	@Test
	public void myAccountChangesTheLoginPasswordAndLinksToItsPages() throws Exception {
		MainActGroup group = StartTest.startToMain();
		// A fresh name and a known password, stored in the form encryptLoginPass produces, let the
		// old-password check be tested.
		me().username = "pwd" + Device.backend.users.size();
		me().loginpwd = EncryptUtil.encryptLoginPass("old111");
		group.doClickMenuButton(3);
		MyCenterAct center = loaded((MyCenterAct) group.getLocalActivityManager().getCurrentActivity(), R.id.layout_myset);
		// clickFor returns the class of the next started intent, so each line checks where one
		// personal-centre entry leads.
		assertEquals(UserHisListAct.class.getName(), clickFor(center.getRootView().findViewWithTag("act://UserHisList/")));
		assertEquals(UserScoreListAct.class.getName(), clickFor(center.findViewById(R.id.layout_scoresum)));
		assertEquals(MyMsgListAct.class.getName(), clickFor(center.findViewById(R.id.layout_mymsg)));
		assertEquals(ShareAppAct.class.getName(), clickFor(center.findViewById(R.id.layout_refcode)));

		// Mismatched new passwords stop at a toast, a wrong old password comes back as an alert,
		// and only the right one changes the stored value.
		changePassword(center, "wrong1", "new222", "new223");
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		changePassword(center, "wrong1", "new222", "new222");
		Device.until(() -> StartTest.shownAlert("原密码错误"));
		changePassword(center, "old111", "new222", "new222");
		Device.until(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(EncryptUtil.encryptLoginPass("new222"), me().loginpwd);
	}

	/** Account settings, first item, the three password fields, OK. */
	static void changePassword(MyCenterAct center, String old, String pwd1, String pwd2) {
		center.findViewById(R.id.layout_myset).performClick();
		// The settings dialog's first item opens the password dialog; Device.run(50) is called
		// before the latest dialog is read.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Device.run(50);
		AlertDialog pwd = (AlertDialog) ShadowDialog.getLatestDialog();
		View form = shadowOf(pwd).getView();
		((EditText) form.findViewById(R.id.edt_pwd0)).setText(old);
		((EditText) form.findViewById(R.id.edt_pwd1)).setText(pwd1);
		((EditText) form.findViewById(R.id.edt_pwd2)).setText(pwd2);
		pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.run(50);
	}

	static String clickFor(View v) {
		v.performClick();
		return Device.nextStarted().getComponent().getClassName();
	}

	@Test
	public void shareTheAppShowsTheRefCodeLinkAndQrCodeAndShares() {
		startIntent();
		WeShareApp.curApp().onAppStart();
		String refcode = (String) NetUserApp.curApp().getUserProps().get("REFCODE");
		ShareAppAct share = loaded(Device.start(new Intent(Device.app(), ShareAppAct.class)), R.id.btn_shareapp);
		// The expected link ends with the user's refcode, and the code, message and QR image must
		// all be shown.
		String url = "http://127.0.0.1:18090/files/index.html?refcode=" + refcode;
		assertEquals(url, ((TextView) share.findViewById(R.id.tv_weburl)).getText().toString());
		assertTrue(((TextView) share.findViewById(R.id.tv_refcode)).getText().toString().endsWith(refcode));
		assertTrue(((EditText) share.findViewById(R.id.edt_sharemsg)).getText().toString().endsWith(url));
		assertNotNull(((ImageView) share.findViewById(R.id.img_2dcode)).getDrawable());

		// Copying puts the link on the clipboard; tapping the link opens it as a view intent.
		share.findViewById(R.id.btn_copyweburl).performClick();
		ClipboardManager cm = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(url, clickIntent(share.findViewById(R.id.tv_weburl)).getDataString());

		share.findViewById(R.id.btn_shareapp).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView targets = chooser.getListView();
		// The chooser lists one target; picking it sends ACTION_SEND whose text ends with the
		// link.
		assertEquals(1, targets.getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		Intent send = Device.nextStarted();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));

		// A message of only spaces counts as empty.
		type(share, R.id.edt_sharemsg, "  ");
		assertEquals("请填写分享内容", toastOf(share.findViewById(R.id.btn_shareapp)));
	}

	static Intent clickIntent(View v) {
		v.performClick();
		return Device.nextStarted();
	}

	@Test
	public void newUserGuideStepsOpenTheirRoutes() {
		startIntent();
		WeShareApp.curApp().onAppStart();
		NewUserGuideAct guide = loaded(Device.start(new Intent(Device.app(), NewUserGuideAct.class)), R.id.layout_step1);
		assertTrue(((TextView) guide.findViewById(R.id.tv_title)).getText().toString().startsWith("我当前的积分"));
		// steps and screens are parallel arrays: the i-th view must open the i-th screen class,
		// the last two both ShowWebView.
		int[] steps = { R.id.layout_step2, R.id.layout_step3, R.id.layout_step4, R.id.layout_step5, R.id.layout_step6, R.id.layout_step7, R.id.tv_contacts_us };
		Class<?>[] screens = { ApkMisListAct.class, AccountInitAct.class, ExchangeListAct.class, UserExchangelistAct.class, ShareAppAct.class, ShowWebView.class, ShowWebView.class };
		for (int i = 0; i < steps.length; i++)
			assertEquals(screens[i].getName(), clickFor(guide.findViewById(steps[i])));
	}
}
