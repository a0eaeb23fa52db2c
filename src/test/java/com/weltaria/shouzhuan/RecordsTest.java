package com.weltaria.shouzhuan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.weltaria.common.UserApp;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.controls.XListView;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.shouzhuan.helps.UserOpHelper;
import com.weltaria.shouzhuan.serves.*;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
	/**
	 * Set afresh before every test; me is the backend's record of the user that startToMain signed
	 * in.
	 */
	MainActGroup group;
	Backend.User me;

	@Before
	public void signedIn() {
		group = StartTest.startToMain();
		me = AccountsTest.me();
		// Gives the client account a name, so masked rows can be matched; for id 7 the name
		// becomes "rec7", shown as "re**7".
		me.username = "rec" + me.id;
	}

	@Test
	public void pointsAndReferralRecordsPageOrShowEmpty() {
		UserScoreListAct empty = TasksTest.open("act://UserScoreList/", R.id.ct_field_itemlist);
		// An empty score list shows no_data_layout and hides the list itself.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_data_layout).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.ct_field_itemlist).getVisibility());

		// Eleven entries worth 10 to 110 points; together with the friend's referral reward that
		// makes twelve rows, more than the ten a page shows.
		for (int i = 1; i <= 11; i++)
			Device.backend.addScore(me, 10 * i, "任务" + i);
		Backend.User friend = Device.backend.newUser("friend" + me.id, "x", me.refcode);
		Device.backend.addScore(friend, 100, "任务");
		UserScoreListAct scores = TasksTest.open("act://UserScoreList/", R.id.ct_field_itemlist);
		XListView lv = (XListView) scores.findViewById(R.id.ct_field_itemlist);
		assertEquals(10, TasksTest.rows(lv));
		// The newest row is the referral reward that the friend's score earned for me, worth +10
		// here.
		assertEquals("推广奖励-friend" + me.id, TasksTest.row(lv, 0).get("标题"));
		assertEquals("+10", "+" + TasksTest.row(lv, 0).get("积分"));
		// Loading more brings the remaining two rows; once all twelve are in, pull-to-load is
		// switched off.
		lv.startLoadMore();
		Device.until(() -> TasksTest.rows(lv) == 12);
		assertFalse(lv.isEnablePullLoad());

		UserRefuserListAct refs = TasksTest.open("act://UserRefuserList/", R.id.ct_field_itemlist);
		ListView rl = TasksTest.list(refs);
		assertEquals(1, TasksTest.rows(rl));
		// Referred users are masked to their first two letters, "**" and their last character.
		assertEquals("fr**" + friend.username.charAt(friend.username.length() - 1), TasksTest.row(rl, 0).get("标题"));
	}

	@Test
	public void recordTabsSwitchAndRefreshOnRequest() {
		Device.backend.addScore(me, 30, "签到");
		Device.backend.takeScore(me, 20, "支付给商家鲜果超市", "SHOP0001");
		// UserHisListAct is built directly, without the splash, so app start-up is run by hand
		// first.
		WeShareApp.curApp().onAppStart();
		org.robolectric.android.controller.ActivityController<UserHisListAct> ctl = org.robolectric.Robolectric
				.buildActivity(UserHisListAct.class, new Intent(Device.app(), UserHisListAct.class)).setup();
		UserHisListAct his = ctl.get();
		Device.until(() -> his.findViewById(R.id.rg_his));
		// The screen opens with nothing listed until a record tab is chosen.
		assertEquals(View.VISIBLE, his.findViewById(R.id.no_data_layout).getVisibility());
		his.findViewById(R.id.rb_his_score).performClick();
		Device.until(() -> "签到".equals(firstTitle(his)));
		// Switching back and forth checks that each tab reloads its own list: the payment to the
		// shop under exchange, the check-in under score.
		his.findViewById(R.id.rb_his_exchange).performClick();
		Device.until(() -> "支付给商家鲜果超市".equals(firstTitle(his)));
		his.findViewById(R.id.rb_his_score).performClick();
		Device.until(() -> "签到".equals(firstTitle(his)));

		Device.backend.addScore(me, 5, "分享");
		// The RefreshList flag, set before pause and resume, makes the screen reload on resume and
		// pick up the new "分享" entry.
		UserApp.curApp().setGParamValue("RefreshList", "1");
		ctl.pause().resume();
		Device.until(() -> "分享".equals(firstTitle(his)));
	}

	/**
	 * Returns null while the list is missing or empty, so it can be polled before data arrives.
	 */
	static Object firstTitle(android.app.Activity act) {
		ListView lv = (ListView) act.findViewById(R.id.ct_field_itemlist);
		return lv == null || TasksTest.rows(lv) == 0 ? null : TasksTest.row(lv, 0).get("标题");
	}

	@Test
	public void rankingsComputedFromTheUsersWithThePreviousPeriod() {
		// me earns 400 and spends 300, and the friend, signed up with me's refcode, earns 200;
		// this data feeds the referral, exchanged-points and task rankings.
		Backend.User friend = Device.backend.newUser("fr" + me.id, "x", me.refcode);
		Device.backend.addScore(friend, 200, "任务");
		Device.backend.addScore(me, 400, "任务");
		Device.backend.takeScore(me, 300, "1个Q币", "1");
		RankListAct rank = TasksTest.open("act://RankList/", R.id.rg_rank);
		assertEquals("周推广得分", ((TextView) rank.findViewById(R.id.tt_value)).getText().toString());
		assertTrue(((TextView) rank.findViewById(R.id.tv_myrank)).getText().toString().startsWith("我的排名: 第"));
		assertTrue(((TextView) rank.findViewById(R.id.tv_updatetime)).getText().toString().startsWith("更新时间:  "));

		// btn_before switches to the previous period, where nobody has scores, so my rank reads as
		// unranked and the button offers a way back to the latest.
		rank.findViewById(R.id.btn_before).performClick();
		Device.until(() -> rank.findViewById(R.id.tv_myrank) != null
				&& "我的排名: 未入榜".equals(((TextView) rank.findViewById(R.id.tv_myrank)).getText().toString()));
		assertEquals("<  查看最新", ((TextView) rank.findViewById(R.id.btn_before)).getText().toString());

		rank.findViewById(R.id.rb_rank_income).performClick();
		Device.until(() -> rank.findViewById(R.id.tt_value) != null
				&& "已兑换积分".equals(((TextView) rank.findViewById(R.id.tt_value)).getText().toString()));
		// The exchanged-points ranking has no previous period to switch to, so btn_before is
		// hidden.
		assertEquals(View.INVISIBLE, rank.findViewById(R.id.btn_before).getVisibility());
		assertTrue(listed(rank, me));
		rank.findViewById(R.id.rb_rank_mis).performClick();
		Device.until(() -> rank.findViewById(R.id.tt_value) != null
				&& "日任务得分".equals(((TextView) rank.findViewById(R.id.tt_value)).getText().toString()) && listed(rank, me));

		rank.findViewById(R.id.btn_rank_rules).performClick();
		Intent rules = Device.nextStarted();
		assertEquals(ShowWebView.class.getName(), rules.getComponent().getClassName());
		assertEquals("file:///android_asset/rankrules.html", rules.getStringExtra("url"));
	}

	/**
	 * Matches u by the masked "用户" column, which relies on the "re" prefix that signedIn gives
	 * names; returns false while the list or its adapter is missing.
	 */
	static boolean listed(android.app.Activity rank, Backend.User u) {
		ListView lv = (ListView) rank.findViewById(R.id.ct_field_itemlist);
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			if (((java.util.Map<?, ?>) lv.getItemAtPosition(i)).get("用户").equals("re**" + u.username.charAt(u.username.length() - 1)))
				return true;
		return false;
	}

	@Test
	public void messagesNewerThanTheLastReadAreBlueAndReadingClearsThePrompt() {
		// An old last-read time makes the backend's new message count as unread.
		UserApp.setSharePrefParamValue(Device.app(), "LAST_READ_MSG_TIME", "2000-01-01 00:00");
		Device.backend.leaveMessage(me, "兑换已发放", "您兑换的1个Q币已发放");
		group.doClickMenuButton(3);
		MyCenterAct center = ExchangeTest.tab(group, 3, R.id.tt_mymsg);
		Device.until(() -> ((TextView) center.findViewById(R.id.tt_mymsg)).getText().toString().endsWith("您有新的消息"));
		assertTrue(UserOpHelper.checkNewMsg());

		center.findViewById(R.id.layout_mymsg).performClick();
		MyMsgListAct list = Device.start(Device.nextStarted());
		ListView lv = Device.until(() -> (ListView) list.findViewById(R.id.ct_field_itemlist));
		// getHeaderViewsCount is passed so that the first real row is built, not a header; unread
		// rows are drawn in #436EEE.
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals(Color.parseColor("#436EEE"), ((TextView) row.findViewById(R.id.tv_title)).getCurrentTextColor());
		assertFalse("opening the list marks the messages read", UserOpHelper.checkNewMsg());

		Intent info = TasksTest.tapRow(lv, 0);
		assertEquals(MyMsgInfoAct.class.getName(), info.getComponent().getClassName());
		MyMsgInfoAct msg = Device.start(info);
		WebView wv = Device.until(() -> (WebView) msg.findViewById(R.id.wv_content));
		// The message body is loaded with loadDataWithBaseURL, so its HTML is read from the shadow
		// rather than from a URL.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("您兑换的1个Q币已发放"));
	}

	@Test
	public void withTheServerDownScreensShowTheErrorAndARefreshKeepsWhatIsShown() throws Exception {
		MyCenterAct center = ExchangeTest.tab(group, 3, R.id.layout_myset);
		// The finally block restarts the backend on Device.port, so later tests have it even if a
		// wait here fails.
		Device.backend.stop();
		try {
			for (Class<?> screen : new Class<?>[] { ExchangeInfoAct.class, MyMsgInfoAct.class, RankListAct.class }) {
				// Each detail screen is given itemId 9 to fetch; with the backend down, each must
				// replace its loading title with CvHelper.DEFAULT_ERROR.
				android.app.Activity a = Device.start(new Intent(Device.app(), screen).putExtra("itemId", "9"));
				Device.until(() -> CvHelper.DEFAULT_ERROR.equals(((TextView) a.findViewById(R.id.ct_loading_title)).getText().toString()));
			}
			ShadowToast.reset();
			// A forced reload that fails shows the error as a toast and leaves the points already
			// shown on screen.
			center.loadData(true);
			Device.until(() -> CvHelper.DEFAULT_ERROR.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("积分: " + me.score, ((TextView) center.findViewById(R.id.tv_title)).getText().toString());
		} finally {
			Device.backend.start(Device.port);
		}
	}
}
