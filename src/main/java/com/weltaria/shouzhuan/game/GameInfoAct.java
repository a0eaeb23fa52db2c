/*
 * Base screen for one game: it loads the game's record through cvHelper, copies cost, prize pool,
 * voucher count and reward list into fields, then builds the title bar, a rotating winners ticker
 * and the subclass's game view. Subclasses set viewName before doInit, override initGame to set
 * bGameReady, and override doStartGame to run a round, which getGameData serves by submitting the
 * play with submitEvt as the callback. The ticker is a second CvHelper load whose list is shown
 * one entry at a time by a self-reposting Runnable on the main-thread Handler, and the lifecycle
 * callbacks stop and restart it.
 */
package com.weltaria.shouzhuan.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.GameHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameInfoAct extends CvActivity {
	/**
	 * Separate loader for the winners list, created on first use in loadNoticeData and cancelled
	 * in onPause.
	 */
	public CvHelper noticeCvHelper;

	/**
	 * Callback handed to the play submission in getGameData; it stays null unless a subclass
	 * assigns it before calling that method.
	 */
	OnCvDataEvent submitEvt = null;
	int cvId = GameHelper.GameInfoCvId;
	
	/**
	 * A subclass sets this before super.doInit, which copies it into the addparam request value;
	 * if it is unset, the text "null" is sent.
	 */
	String viewName = null;
	String gameType = null;
	String gameTitle = null;
	int gameId = 0;
	int costScore = 0;
	int totalScore = 0;
	boolean isSupport = false;
	/**
	 * Set by a subclass's initGame; checkStartGame refuses to start a round while it is false.
	 */
	boolean bGameReady = false;	
	List<Map<String, Object>> rewardlist = null;
	int rewardId = 0;
	int rewardRank = 0;
	/**
	 * Voucher count from the server, lowered locally for each submitted play; while it is positive
	 * a round costs no score.
	 */
	int freegame = 0;
	String gameInfo = "";
	String resMsg = null;
	/**
	 * Cost of the round being started, chosen in startGame and sent as costscore.
	 */
	int playCost = 0;
	Dialog winDialog = null;
	View winView = null;

	private TextView noticeTx;
	private Animation textInAnimation;
	private Thread thread;
	public List<Map<String, String>> noticeList = null;
	private final Integer noticeCvId = GameHelper.PlayGameListCvId;
	/**
	 * Next ticker entry to show; viewNotice resets it to 0 on every restart.
	 */
	int noticeIndex = 0;
	int noticeId = 0;

	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Extras of any type are turned into strings so they can be sent as request
				// parameters.
				parMap.put(key, TypeUtil.ObjectToString(extras.get(key)));
			}
		}

		cvHelper = new CvHelper();
		
		String extParam = "&checklogin=1&reqType=41";
		extParam += "&addparam=WMCV_ENNAME:"+viewName;
		// A caller's own extraParams are appended after the fixed ones, so they come later in the
		// query text.
		if (parMap.get("extraParams") != null) {
			extParam += parMap.get("extraParams");
		}
		
		parMap.put("extraParams", extParam);
		parMap.put("cvId", Integer.toString(cvId));

		cvHelper.cacheExpireTm = 0;

		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		// With no data map only rewardlist is cleared and the other fields keep their earlier
		// values; initUI then shows an error and stops.
		if (cvHelper.getCurrentDataMap() != null) {
			gameType = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("游戏类型"));
			// A missing or non-numeric minimum version becomes -1 before the support check.
			isSupport = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(
					cvHelper.getCurrentDataMap().get("最低版本"), -1d));
			gameTitle = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("标题"));
			gameId = TypeUtil.ObjectToIntDef(cvHelper.getCurrentDataMap().get("ID"), 0);
			costScore = TypeUtil.ObjectToIntDef(cvHelper.getCurrentDataMap().get("消耗积分"), 0);
			totalScore = TypeUtil.ObjectToIntDef(cvHelper.getCurrentDataMap().get("奖池积分"), 0);
			if (cvHelper.getCurrentDataMap().get("rewardlist")!=null) {
				rewardlist = TypeCasts.CastToList_SO(cvHelper.getCurrentDataMap().get("rewardlist"));
			}else{
				rewardlist = null;
			}
			freegame = TypeUtil.ObjectToIntDef(cvHelper.getCurrentDataMap().get("游戏卷"), 0);
		}else {
			rewardlist = null;
		}

	}

	
	@Override
	public void afterCvLoaded() {
		initUI();
	}

	protected void initUI() {
		if (cvHelper.getCurrentDataMap() == null) {
			UserApp.showMessage(this, "错误", "数据加载失败");
			return;
		}
		
		this.baseHelper.init(this);
		baseHelper.title_view.setText(gameTitle);
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		

		// The ticker starts before any list exists; the handler returns early while noticeList is
		// null, and refreshNotice restarts it once the load finishes. The notice request carries
		// gameId, so afterDataLoaded must have set it first.
		viewNotice();
		showMessage();
		loadNoticeData(false);
		
		initGame();
		

		// Stores "0" as the hint value; startGame skips its confirm dialog only when the stored
		// text equals costScore, so "0" matches only a game that costs 0 score.
		if(freegame>0){
			UserApp.showMessage(this, "提示", String.format("您有%d张该游戏的免费游戏卷，游戏将先消耗游戏卷", freegame));
			UserApp.curApp().setSharePrefParamValue("GAMEHINT_"+gameId,"0");
		}
	}

	protected void initGame(){
		
	}
	
	@Override
	public void doViewClick(View v) {
		if(v.getId()==R.id.btn_start){
			startGame();
		}else{
			super.doViewClick(v);
		}
		
	}
		
	protected boolean checkStartGame(){
		boolean result = false;
		
		// The version is checked before readiness, and only the first failing check shows a
		// message.
		if(!isSupport){
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
		}else if(!bGameReady){
			UserApp.showMessage(this, "提示", "初始化失败，请稍后重新打开");
		}else{
			result = true;
		}
		return result;
	}
	
	protected void startGame() {		
		if(!checkStartGame()) return;
		// Example: freegame 2 and costScore 10 give playCost 0, while freegame 0 gives playCost
		// 10.
		if (freegame > 0) {
			playCost = 0;
		} else {
			playCost = costScore;
		}
		
			// 提示
			String isHint = UserApp.curApp().getSharePrefParamValue("GAMEHINT_"+gameId, "-1");
			// The dialog is skipped only when the stored text equals costScore; the default "-1"
			// means it shows on first play. Example: costScore 10 with "10" stored starts at once.
			if (!Integer.toString(costScore).equals(isHint)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("提示");
				if (playCost == 0) {
					builder.setMessage("每局花费1张游戏卷,您有" + freegame + "张,您确定要玩吗？");
				} else {
					builder.setMessage("每局花费" + costScore + "积分,您确定要玩吗？");
				}

				builder.setPositiveButton("不再提示", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores playCost, not costScore, so a voucher round stores "0" and the
						// dialog returns next time unless costScore is 0.
						UserApp.curApp().setSharePrefParamValue("GAMEHINT_"+gameId, Integer.toString(playCost));
						doStartGame();
						dialog.dismiss();
					}
				});
				builder.setNeutralButton("是的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doStartGame();
						dialog.dismiss();
					}
				});

				builder.setNegativeButton("不玩", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				doStartGame();
			}

	}

	protected void doStartGame() {

	}

	protected void getGameData() {
		// The voucher is taken before the submission and whatever its outcome, so after the last
		// one the next startGame charges costScore.
		if(freegame>0){
			freegame--;
		}
		Map<String, Object> postDataMap = new HashMap<String, Object>();
		postDataMap.put("gameid", gameId);
		postDataMap.put("costscore", playCost);
		postDataMap.put("totalscore", totalScore);
		// Sent on PlayGameCvId with reqType=42; the result arrives through submitEvt.
		CvHelper.subMitData(this, GameHelper.PlayGameCvId, 1, "&reqType=42", postDataMap, "正在加载..", submitEvt);
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The ticker resumes only when a loaded list has entries.
		if (noticeList != null && !noticeList.isEmpty()) {
			viewNotice();
		}
	}

	/**
	 * Called when the system is about to start resuming a previous activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Cancels a pending notice load so its callback cannot restart the ticker after the pause.
		if (noticeCvHelper != null)
			noticeCvHelper.cancelDataLoading();

		stopThread();
	}

	/**
	 * Perform any final cleanup before an activity is destroyed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Calling this again after onPause is harmless: join on a finished thread returns at once,
		// and removeCallbacks with nothing queued does nothing.
		stopThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	protected void showRewardMsg(){
		if (!TextUtils.isEmpty(resMsg)) {
			// Ranks 1 to 3 get the big-win dialog; rank 0 or above 3 gets a toast.
			if(rewardRank>0&&rewardRank<=3){
				// The dialog is built once and reused, and later calls only replace its text.
				if(winDialog==null){
					winView = View.inflate(this, R.layout.dialog_big_win, null);
					winView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							winDialog.dismiss();
						}
					});
					winDialog = new Dialog(this, R.style.Theme_PopAdDialog);
					winDialog.getWindow().setWindowAnimations(R.style.PopupAnimation3);
					winDialog.setContentView(winView);
				}
				((TextView)winView.findViewById(R.id.tv_memo)).setText(resMsg);
				winDialog.show();
			}else{
				UserApp.showToast(resMsg);
			}
		}
	}
	
	/**
	 * 通知
	 */

	public void viewNotice() {
		textInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_in_senter);
		textInAnimation.setStartOffset(1000);
		textInAnimation.setDuration(1000);
		noticeTx = (TextView) findViewById(R.id.message_tx);

		if ((noticeTx != null) && (textInAnimation != null)) {
			// Each call starts a new Thread that only sends the first message and queues the 10 s
			// repost, then ends; later ticks run on the handler's thread.
			noticeIndex = 0;
			thread = new Thread(runnable);
			thread.start();
		}
	}

	public void stopThread() {
		// Stops the 10 s reschedule; a message already sent is still handled. A thread that has
		// not yet posted it is waited for first, so its reschedule is removed too.
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
		}
	}

	/**
	 * Created without a Looper argument, it binds to the thread that builds the activity, the main
	 * thread, so handleMessage may update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				if ((noticeList == null) || (noticeList.size() == 0)) {
					return;
				}

				// Wraparound example: with 3 entries the indices shown are 0, 1, 2, then index 3
				// resets to 0.
				if (noticeIndex > noticeList.size() - 1) {
					noticeIndex = 0;
				}
				noticeTx.setText(noticeList.get(noticeIndex).get("游戏名称") + noticeList.get(noticeIndex).get("用户") + "赢得"
						+ noticeList.get(noticeIndex).get("获奖项目"));

				// Integer.parseInt throws NumberFormatException if an entry's ID is missing or not
				// numeric.
				noticeId = Integer.parseInt(noticeList.get(noticeIndex).get("ID"));

				noticeTx.startAnimation(textInAnimation);
				noticeIndex++;
				break;
			}

			super.handleMessage(msg);
		}

	};

	private Runnable runnable = new Runnable() {
		@Override
		public void run() {

			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);

			// Reposts itself every 10 s; only removeCallbacks in stopThread ends the cycle.
			handler.postDelayed(this, 10000);
		}
	};

	public void showMessage() {
		if (noticeTx.getText().toString() != null) {
			// The listener it sets does nothing.
			this.noticeTx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	public void loadNoticeData(boolean refresh) {
		// The helper is created once; later calls reuse it and only update its parameters.
		if (this.noticeCvHelper == null) {
			this.noticeCvHelper = new CvHelper();
			this.noticeCvHelper.init(this, this.noticeCvId);
			this.noticeCvHelper.showProgress = false;
		}

		this.noticeCvHelper.extraParams = "&reqType=45&gameid=" + this.gameId + "&refresh=1&pgsize=10";
		this.noticeCvHelper.cacheExpireTm = 60000L;
		// Without refresh and with a cache younger than 60 s, the cached list is shown at once;
		// otherwise a network load calls refreshNotice on success, and errors and cancels are
		// ignored.
		if (refresh || !this.noticeCvHelper.tryLoadFromCache()) {
			OnCvDataEvent evt = new OnCvDataEvent() {
				public void onDataLoaded(CvHelper cvh) {
					GameInfoAct.this.refreshNotice();
				}

				public void afterFetchData() {

				}

				public void onDataError(String errMsg) {
				}

				public void onDataCanceled() {
				}
			};
			this.noticeCvHelper.setCvtDataEvt(evt);
			this.noticeCvHelper.loadData(1);
		} else {
			refreshNotice();
		}
	}

	private void refreshNotice() {
		// The old ticker is stopped before the list is swapped, so two repost chains never run
		// together.
		stopThread();
		noticeList = TypeCasts.CastToList_SS(noticeCvHelper.getCurrentDataMap().get("itemlist"));
		viewNotice();

	}
}
