/*
 * Tests of the game screens: the game list, the lucky wheel with a free ticket and then points,
 * the winners ticker, the slot machine's reels and the scratch card. Each draw is fixed by setting
 * the odds field of one prize in the catalogue's prize list to "1" and the others to "0". The
 * prizes are deep-copied before each test and put back afterwards because the catalogue belongs to
 * the JVM-wide backend.
 */
package com.weltaria.shouzhuan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.weltaria.shouzhuan.game.*;
import com.weltaria.shouzhuan.game.wheel.WheelView;
import com.weltaria.shouzhuan.serves.GameListAct;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	MainActGroup group;
	Backend.User me;

	com.google.gson.JsonObject prizes;

	@Before
	public void signedIn() {
		group = StartTest.startToMain();
		me = AccountsTest.me();
		prizes = Device.backend.catalogue.getAsJsonObject("prizes").deepCopy();
	}

	/** The catalogue's odds, as the tests found them. */
	@org.junit.After
	public void restorePrizes() {
		Device.backend.catalogue.add("prizes", prizes);
	}

	/** Makes the game's draw always give the prize with this ID (the odds of the others 0). */
	static void onlyPrize(String gameId, String prizeId) {
		for (JsonElement p : Device.backend.catalogue.getAsJsonObject("prizes").getAsJsonArray(gameId))
			p.getAsJsonObject().addProperty("几率", p.getAsJsonObject().get("ID").getAsString().equals(prizeId) ? "1" : "0");
	}

	/** Presses start and, when asked about the cost, says yes. */
	static void play(Activity game) {
		game.findViewById(R.id.btn_start).performClick();
		// Only a dialog that is showing and whose message starts with the cost prefix is answered,
		// with the neutral button. Other dialogs, such as the free-ticket notice, are left alone.
		// run(100) lets the draw request start.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		if (ask != null && ask.isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf(ask).getMessage()).startsWith("每局花费"))
			ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.run(100);
	}

	@Test
	public void gameListOpensEachKindOfGame() {
		GameListAct list = ExchangeTest.tab(group, 4, R.id.ct_field_itemlist);
		ListView lv = TasksTest.list(list);
		assertEquals(DaZhuanPanGameInfoAct.class.getName(), TasksTest.tapRow(lv, 0).getComponent().getClassName());
		assertEquals(WheelGameInfoAct.class.getName(), TasksTest.tapRow(lv, 1).getComponent().getClassName());
		// Row 3 passes its game ID "4". Row 2 is a game type this version cannot play and shows
		// the version-too-low alert.
		assertEquals("4", TasksTest.tapRow(lv, 3).getStringExtra("itemId"));
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 0);
		assertNotNull(StartTest.shownAlert("您的程序版本太低无法执行，请升级"));
	}

	@Test
	public void luckyWheelUsesTheFreeTicketThenPointsAndShowsBigWins() {
		onlyPrize("1", "2");
		DaZhuanPanGameInfoAct game = TasksTest.open("act://DaZhuanPanGameInfo/?itemId=1", R.id.lotteryView);
		assertEquals("幸运大转盘", ((TextView) game.findViewById(R.id.middle_title)).getText().toString());
		assertNotNull(StartTest.shownAlert("您有1张该游戏的免费游戏卷"));
		TextView info = (TextView) game.findViewById(R.id.tv_info);
		java.util.List<String> shown = new java.util.ArrayList<String>();
		// Records every text shown in the info view, so the test can see the wheel pass over the
		// won slot's label before the final result appears.
		info.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}

			public void afterTextChanged(android.text.Editable s) {
			}
		});
		play(game);
		// The first play spends the free ticket: the confirmation quotes one ticket, and tickets
		// used for game 1 becomes 1.
		assertNotNull(StartTest.shownAlert("每局花费1张游戏卷,您有1张,您确定要玩吗？"));
		Device.until(() -> info.getText().toString().startsWith("恭喜您获得二等奖 200积分"));
		assertTrue("the wheel stops on the won slot", shown.contains("二等奖 200积分"));
		Dialog win = ShadowDialog.getLatestDialog();
		assertEquals("恭喜您获得二等奖 200积分，200积分已到账", ((TextView) win.findViewById(R.id.tv_memo)).getText().toString());
		assertEquals(200, me.score);
		assertEquals(1, (int) me.ticketsUsed.get("1"));

		// With the ticket gone, the next play costs 10 points. Prize 5 pays 5, so 200 - 10 + 5 =
		// 195.
		onlyPrize("1", "5");
		play(game);
		assertNotNull(StartTest.shownAlert("每局花费10积分,您确定要玩吗？"));
		Device.until(() -> "恭喜您获得5积分，5积分已到账".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(195, me.score);

		// With 5 points, below the 10-point cost, the backend refuses the play and the score stays
		// 5.
		me.score = 5;
		play(game);
		Device.until(() -> StartTest.shownAlert("积分不足，每局需要10积分，您当前有5积分"));
		assertEquals(5, me.score);
	}

	@Test
	public void theWinnersTickerTurns() {
		Device.backend.notices.add(notice("4", "刮刮乐", "wi**1", "一等奖 500积分"));
		Device.backend.notices.add(notice("4", "刮刮乐", "wi**2", "5积分"));
		GuaGuaLeGameInfoAct game = TasksTest.open("act://GuaGuaLeGameInfo/?itemId=4", R.id.message_tx);
		TextView ticker = (TextView) game.findViewById(R.id.message_tx);
		// The ticker shows the notice added last first. After 10 s of device time it turns to the
		// earlier one.
		Device.until(() -> "刮刮乐wi**2赢得5积分".equals(ticker.getText().toString()));
		Device.run(10000);
		assertEquals("刮刮乐wi**1赢得一等奖 500积分", ticker.getText().toString());
	}

	static java.util.Map<String, String> notice(String gameId, String game, String user, String what) {
		java.util.Map<String, String> n = new java.util.LinkedHashMap<String, String>();
		// IDs follow the notice count, so they stay unique as notices are added.
		n.put("ID", String.valueOf(Device.backend.notices.size() + 1));
		n.put("gameId", gameId);
		n.put("游戏名称", game);
		n.put("用户", user);
		n.put("获奖项目", what);
		return n;
	}

	@Test
	public void slotMachineReelsStopByThePrizeRank() {
		Device.backend.addScore(me, 1000, "测试积分");
		WheelGameInfoAct game = TasksTest.open("act://WheelGameInfo/?itemId=2", R.id.country);
		WheelView[] reels = { (WheelView) game.findViewById(R.id.country), (WheelView) game.findViewById(R.id.city),
				(WheelView) game.findViewById(R.id.img) };
		// A prize added after the screen loaded its list is in no rank: the reels stop as a loss.
		Device.backend.catalogue.getAsJsonObject("prizes").getAsJsonArray("2").add(com.google.gson.JsonParser
				.parseString("{\"ID\":\"16\",\"奖品\":\"谢谢参与\",\"奖品级别\":\"0\",\"积分\":\"0\",\"几率\":\"1\"}"));
		// Prize IDs indexed by rank 0 to 5. Rank 1 stops on three zeros, rank 2 on three equal 1s
		// or 2s, rank 3 on three equal values of 3 or more, and rank 4 on exactly two equal. Ranks
		// 0 and 5 stop on three different values.
		String[] prizeByRank = { "15", "11", "12", "13", "14", "16" };
		for (int rank = 0; rank <= 5; rank++) {
			onlyPrize("2", prizeByRank[rank]);
			play(game);
			// 5.5 s of device time lets all three reels finish spinning before their stops are
			// read.
			Device.run(5500);
			int a = reels[0].getCurrentItem(), b = reels[1].getCurrentItem(), c = reels[2].getCurrentItem();
			String stops = "rank " + rank + ": " + a + "," + b + "," + c;
			if (rank == 1)
				assertTrue(stops, a == 0 && b == 0 && c == 0);
			else if (rank == 2)
				assertTrue(stops, a == b && b == c && (a == 1 || a == 2));
			else if (rank == 3)
				assertTrue(stops, a == b && b == c && a >= 3);
			else if (rank == 4)
				assertTrue(stops, (a == b) != (b == c) || (a == c && a != b));
			else
				assertTrue(stops, a != b && b != c && a != c);
		}
	}

	@Test
	public void scratchCardShowsThePrizeUnderTheCover() {
		// Prize 33 pays 20 points, and its label appears in the result view once play has run.
		onlyPrize("4", "33");
		GuaGuaLeGameInfoAct game = TasksTest.open("act://GuaGuaLeGameInfo/?itemId=4", R.id.ev_guaguale);
		play(game);
		TextView result = (TextView) game.findViewById(R.id.tv_result);
		Device.until(() -> "三等奖 20积分".equals(result.getText().toString()));
		assertEquals(20, me.score);
	}
}
