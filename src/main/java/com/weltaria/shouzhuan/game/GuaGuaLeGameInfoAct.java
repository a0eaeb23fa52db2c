/*
 * Scratch-card form of the game screen: it names its view "guaguale" for the record request, marks
 * itself ready once its result label and EraseView are found, and on each start resets the card
 * and submits a play. The callback built in getGameData maps the returned rewardId onto rewardlist
 * to get the prize text and rank, and resets the card on error or cancel.
 */
package com.weltaria.shouzhuan.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.game.guaguale.EraseView;

import java.util.Map;

public class GuaGuaLeGameInfoAct extends GameInfoAct {
	EraseView ev_guaguale;
	TextView tv_result;
	
	@Override
	public void doInit() {
		// Must be set before super.doInit, which reads it into the request.
		viewName = "guaguale";
		super.doInit();
	}
	
	
	@Override
	protected void initGame(){
		tv_result = (TextView) findViewById(R.id.tv_result);
		ev_guaguale = (EraseView) findViewById(R.id.ev_guaguale);

		// The game is ready once its views are found; no further server data is needed.
		bGameReady = true;
	}
	
	

	@Override
	protected synchronized void doStartGame() {
		// The card is reset before submitting, so the previous prize is cleared while the request
		// runs.
		gameReset();
		getGameData();
	}
	
	protected void gameReset() {
		tv_result.setText("请先购买");
		ev_guaguale.reset();
	}
	

	@SuppressWarnings("unchecked")
	@Override
	protected void getGameData() {
		// Assigned before super.getGameData because the base passes submitEvt to the submission;
		// each play gets a new callback.
		submitEvt = new OnCvDataEvent() {
			@Override
			public void onDataLoaded(CvHelper cvh) {
				// resMsg is cleared when absent, so an older message is not kept.
				if (cvh.getCurrentDataMap().get("resMsg") != null) {
					resMsg = (String) cvh.getCurrentDataMap().get("resMsg");
				}else{
					resMsg = null;
				}
				if (cvh.getCurrentDataMap().get("rewardId") != null) {
					rewardId = TypeUtil.ObjectToIntDef(cvh.getCurrentDataMap().get("rewardId"), 0);
					// The first reward whose ID matches sets the rank and prize; with no match
					// the rank is 0 and the prize text stays as gameReset left it.
					rewardRank = 0;
					for(Map<String,Object> data:rewardlist){
						if(rewardId==TypeUtil.ObjectToInt(data.get("ID"))){
							rewardRank = TypeUtil.ObjectToIntDef(data.get("奖品级别"),0);
							tv_result.setText(TypeUtil.ObjectToString(data.get("奖品")));
							return;
						}
					}

				}else{
					// A response without rewardId counts as bad data: the card is reset and an
					// error is shown.
					rewardId = 0;
					rewardRank = 0;
					gameReset();
					UserApp.showMessage(GuaGuaLeGameInfoAct.this, "错误", "数据出错了，请稍后重试");
				}
			}

			@Override
			public void onDataError(String errMsg) {
				// 返回错误信息
				gameReset();
				// When showLoginErrorEx returns true it has handled the error itself; otherwise a
				// plain dialog shows errMsg.
				if (!CtUrlHelper.showLoginErrorEx(GuaGuaLeGameInfoAct.this, errMsg, true)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(GuaGuaLeGameInfoAct.this);
					builder.setTitle("错误");
					builder.setMessage(errMsg);

					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}

			@Override
			public void onDataCanceled() {
				// 数据提交取消
				UserApp.showToast(GuaGuaLeGameInfoAct.this, "取消");
				gameReset();
			}

			@Override
			public void afterFetchData() {
			}
		};

		super.getGameData();
	}

}
