/*
 * Tests of the points exchange screens in the tab group: the exchange tab with its balance and
 * newest exchanges, the exchange form and its checks, merchant payment, and the paged record list.
 * Before each test the signed-in account is given a username, a password, a contact number and
 * 12000 points directly on the backend. Balance changes are then read back from me.score and the
 * backend's lists.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.controls.XListView;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.shouzhuan.serves.*;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	MainActGroup group;
	Backend.User me;

	/** A set-up account (name, password, QQ) with 12000 points, signed in. */
	@Before
	public void aSetUpAccountWithPoints() throws Exception {
		group = StartTest.startToMain();
		me = AccountsTest.me();
		me.username = "ex" + me.id;
		// The password is stored in the form encryptLoginPass gives, and the form's typed "pass11"
		// must match it.
		me.loginpwd = EncryptUtil.encryptLoginPass("pass11");
		me.qq = "12345678";
		Device.backend.addScore(me, 12000, "测试积分");
	}

	/**
	 * Clicks tab i and waits until the group's current activity contains readyId, which marks it
	 * as loaded. The cast to A is unchecked and relies on the caller naming the right type.
	 */
	static <A extends android.app.Activity> A tab(MainActGroup group, int i, int readyId) {
		group.doClickMenuButton(i);
		return Device.until(() -> {
			android.app.Activity a = group.getLocalActivityManager().getCurrentActivity();
			return a.findViewById(readyId) != null ? (A) a : null;
		});
	}

	@Test
	public void exchangeTabShowsPointsNewestExchangesAndTheMerchantView() {
		// Another user's exchange fills the log. The name is masked to its first two letters, "**"
		// and its last character, so with id 42 "other42" shows as "ot**2".
		Backend.User other = Device.backend.newUser("other" + me.id, "x", "");
		Device.backend.addScore(other, 1000, "测试积分");
		Device.backend.takeScore(other, 1000, "1个Q币", "888");
		ExchangeCenterAct center = tab(group, 2, R.id.list_exchange_log);
		assertEquals("我当前的积分: 12000", ((TextView) center.findViewById(R.id.tv_title)).getText().toString());
		ListView log = (ListView) center.findViewById(R.id.list_exchange_log);
		Device.until(() -> log.getAdapter() != null && log.getAdapter().getCount() > 0);
		TextView newest = (TextView) log.getAdapter().getView(0, null, log);
		assertTrue(newest.getText().toString().endsWith("ot**" + String.valueOf(me.id).charAt(String.valueOf(me.id).length() - 1) + " 兑换了 1个Q币"));
		assertEquals(android.view.View.GONE, center.findViewById(R.id.tv_memo).getVisibility());

		center.findViewById(R.id.layout_ex_shop).performClick();
		assertEquals("1", Device.nextStarted().getStringExtra("itemId"));

		// The role is raised to 4 on the backend and the app reloads until its USERROLETYPE is 4.
		// Leaving the tab and opening it again then gives the merchant view.
		me.roletype = 4;
		center.loadData(true);
		Device.until(() -> "4".equals(String.valueOf(WeShareApp.curApp().getUserProps().get("USERROLETYPE"))));
		group.doClickMenuButton(0);
		ExchangeCenterAct shop = tab(group, 2, R.id.list_exchange_log);
		assertEquals("excenter_shopmember", shop.getViewName());
	}

	@Test
	public void optionsThenTheFormChecksAndTheBackendTakesThePoints() {
		ExchangeCenterAct center = tab(group, 2, R.id.layout_ex_qq);
		center.findViewById(R.id.layout_ex_qq).performClick();
		// The group's activities are paused while the options screen covers them. dispatchResume
		// later brings them back, and that is when the exchange tab refreshes its balance.
		group.getLocalActivityManager().dispatchPause(false);
		// Built with a controller rather than Device.start so the test can later pause, stop and
		// destroy it, which goes back through the options screen.
		ActivityController<ExchangeListAct> optionsShown = Robolectric.buildActivity(ExchangeListAct.class, Device.nextStarted()).setup();
		ExchangeListAct options = optionsShown.get();
		ListView lv = Device.until(() -> (ListView) options.findViewById(R.id.ct_field_itemlist));
		assertEquals(2, lv.getAdapter().getCount());
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		// The row icon is identified by the drawable resource it was created from.
		assertEquals(shadowOf(((ImageView) row.findViewById(R.id.img_exchange)).getBackground()).getCreatedFromResId(), R.drawable.ic_item_qq);
		lv.performItemClick(row, 0, 0);
		Intent formIntent = Device.nextStarted();
		assertEquals(ExchangeInfoAct.class.getName(), formIntent.getComponent().getClassName());
		assertEquals("1", formIntent.getStringExtra("itemId"));

		ExchangeInfoAct form = Device.start(formIntent);
		EditText to = Device.until(() -> (EditText) form.findViewById(R.id.edt_exchangeto));
		// The target field is filled in ahead with the account's stored number.
		assertEquals("12345678", to.getText().toString());
		assertEquals("请输入QQ号", to.getHint().toString());
		// Checks run in this order: the two entries must match, a password must be given, and the
		// backend then rejects a wrong password with an alert. Only the right password submits.
		AccountsTest.type(form, R.id.edt_exchangeto2, "1234567");
		assertEquals("两次输入不一致", AccountsTest.toastOf(form.findViewById(R.id.btn_submit)));
		AccountsTest.type(form, R.id.edt_exchangeto2, "12345678");
		assertEquals("请输入登录密码", AccountsTest.toastOf(form.findViewById(R.id.btn_submit)));
		AccountsTest.type(form, R.id.edt_pwd, "wrong");
		form.findViewById(R.id.btn_submit).performClick();
		Device.until(() -> StartTest.shownAlert("登录密码错误"));
		AccountsTest.type(form, R.id.edt_pwd, "pass11");
		form.findViewById(R.id.btn_submit).performClick();
		Device.until(form::isFinishing);
		assertEquals("提交成功，请等待客服审核", ShadowToast.getTextOfLatestToast());
		// Option 1 costs 1000, so 12000 becomes 11000 and the exchange total grows by 1000. The
		// backend also records the target account and a message.
		assertEquals(11000, me.score);
		assertEquals(1000, me.exscoresum);
		assertEquals("12345678", Device.backend.exchanges.get(Device.backend.exchanges.size() - 1).get("帐号"));
		assertEquals("兑换申请已受理", Device.backend.messages.get(Device.backend.messages.size() - 1).get("标题"));
		// back through the options to the exchange tab, then My Account: both show the points left
		optionsShown.pause().resume().pause().stop().destroy();
		group.getLocalActivityManager().dispatchResume();
		Device.until(() -> ((TextView) center.findViewById(R.id.tv_title)).getText().toString().equals("我当前的积分: 11000"));
		MyCenterAct account = tab(group, 3, R.id.layout_myset);
		assertEquals("积分: 11000", ((TextView) account.findViewById(R.id.tv_title)).getText().toString());

		ExchangeInfoAct big = TasksTest.open("act://ExchangeInfo/?itemId=4", R.id.edt_exchangeto);
		AccountsTest.type(big, R.id.edt_exchangeto, "a@b.cn");
		AccountsTest.type(big, R.id.edt_exchangeto2, "a@b.cn");
		AccountsTest.type(big, R.id.edt_pwd, "pass11");
		big.findViewById(R.id.btn_submit).performClick();
		// Option 4 needs 49000 points and only 11000 are left, so the backend refuses with an
		// alert quoting both numbers and takes nothing.
		Device.until(() -> StartTest.shownAlert("积分不足，需要49000积分，您当前有11000积分"));
		assertEquals(11000, me.score);
	}

	@Test
	public void merchantPaymentConfirmsThenMovesThePoints() {
		ExchangeShopInfoAct pay = TasksTest.open("act://ExchangeShopInfo/?itemId=1", R.id.edt_exchangescore);
		// An empty amount is refused with a toast before anything is sent.
		assertEquals("请输入支付的积分", AccountsTest.toastOf(pay.findViewById(R.id.btn_submit)));
		AccountsTest.type(pay, R.id.edt_exchangescore, "500");
		pay.findViewById(R.id.btn_submit).performClick();
		AlertDialog confirm = StartTest.shownAlert("您确认支付500积分给商家鲜果超市？");
		// Merchant totals persist in the shared backend across tests, so the test compares against
		// the value just before paying.
		int before = Device.backend.merchantScores.getOrDefault("SHOP0001", 0);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(pay::isFinishing);
		// 12000 - 500 = 11500.
		assertEquals(11500, me.score);
		assertEquals(before + 500, (int) Device.backend.merchantScores.get("SHOP0001"));
	}

	@Test
	public void exchangeRecordsNewestFirstWithPaging() {
		// Twelve exchanges of 1000 points, numbered #1 to #12 and added oldest first.
		for (int i = 1; i <= 12; i++)
			Device.backend.takeScore(me, 1000, "1个Q币#" + i, "12345678");
		UserExchangelistAct records = TasksTest.open("act://UserExchangelist/", R.id.ct_field_itemlist);
		XListView lv = (XListView) records.findViewById(R.id.ct_field_itemlist);
		// The first page holds 10 rows with #12 on top. Loading more brings the last 2, and
		// pull-to-load then turns off because nothing remains.
		assertEquals(10, TasksTest.rows(lv));
		assertEquals("1个Q币#12", TasksTest.row(lv, 0).get("标题"));
		assertTrue(lv.isEnablePullLoad());
		lv.startLoadMore();
		Device.until(() -> TasksTest.rows(lv) == 12);
		assertEquals("1个Q币#1", TasksTest.row(lv, 11).get("标题"));
		assertFalse(lv.isEnablePullLoad());
	}
}
