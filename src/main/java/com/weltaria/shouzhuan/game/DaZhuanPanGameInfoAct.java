/*
 * Runs a prize-wheel game on top of GameInfoAct: the wheel's six text slots come from the first
 * six rewardlist entries, and a tap on the centre button starts a spin and requests the outcome
 * from the server. When the response carries a rewardId, mRewardTask finds that entry's index in
 * rewardlist and passes it to lotteryView.setAwards. The wheel reports through showEndRotate,
 * which hands the text to a Handler; once rotation is disabled, that Handler stops the button
 * animation and shows the server message and the reward. Errors, cancellation, a missing rewardId
 * and onPause all call gameReset to stop the wheel and restore the prompt.
 */
package com.weltaria.shouzhuan.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.game.dazhuanpan.DynamicImage;
import com.weltaria.shouzhuan.game.dazhuanpan.LotteryView;
import com.weltaria.shouzhuan.game.dazhuanpan.RotateListener;

import java.util.ArrayList;
import java.util.Map;

public class DaZhuanPanGameInfoAct extends GameInfoAct implements RotateListener{
	
	private LotteryView lotteryView; 
	private TextView tv_info ; 
	private DynamicImage btn_start ;
	private float surfacViewWidth = 0;
	private float surfacViewHeight = 0;
	
	private int[] itemColor ;
	private String[] itemText ;  
	public ArrayList<String> arrayList ; 

	@Override
	public void doInit() {
		viewName = "dazhuanpan";
		super.doInit();
	}
	
	@Override
	protected void initGame() {
		
		initItem();
		tv_info = (TextView) findViewById(R.id.tv_info);
		tv_info.setText("点击转盘中间的按钮开始");
		 
		lotteryView = (LotteryView) findViewById(R.id.lotteryView);
		btn_start = (DynamicImage) findViewById(R.id.btn_start);
		
		lotteryView.initAll(itemColor,itemText); 
		lotteryView.setRotateListener(this);
		lotteryView.start(false);

		surfacViewHeight = lotteryView.getHeight();
		surfacViewWidth = lotteryView.getWidth();
		
		// The game counts as ready only when the first wheel slot holds a non-null prize name.
		if(itemText != null && itemText.length>0 && itemText[0] != null){
			bGameReady = true;
		} else {
			bGameReady = false;
		}
		
	}

	 public void initItem(){
		 	// Eight colours are passed to the wheel alongside the six text slots.
		 	itemColor= new int[]{ 0xffb0e0e6,0xff444444,0xff008b8b,0xffffa500,0xff7fff00, 0xfff08080,0xffb0c4de,0xffffffff } ;  
			// The wheel text always has 6 slots. A slot with no matching prize stays null; prizes past
			// the sixth get no slot.
			itemText = new String[6] ;  
			for (int i = 0; i < rewardlist.size() && i < itemText.length; i++) {
				itemText[i] = TypeUtil.ObjectToString((rewardlist.get(i)).get("奖品"));
			}
	}
	
	 public void begin( float jd, int times, boolean isadapter) {
			lotteryView.setDirection(jd, times, isadapter);
            lotteryView.rotateEnable(); 
		}

	@Override
	public void showEndRotate(String str) {
		// Sending through handler runs the text change and end-of-spin checks on the thread that
		// created handler.
		Message msg = new Message();
		msg.obj = str;
		handler.sendMessage(msg);
	}
	
	 public Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				tv_info .setText((CharSequence)msg.obj);
				// The end-of-spin work runs only once the wheel reports rotation disabled; until
				// then only the passed text is shown.
				if(!lotteryView.isRotateEnabled()){
					btn_start.stopRotation();
					tv_info.setText(resMsg); 
					showRewardMsg();
				}
			}
		} ;

	    /**
	     * Clears the award index to 0, stops the wheel and the button animation and disables
	     * rotation, the state doStartGame checks before it starts another spin.
	     */
	    void gameReset(){
			lotteryView.setAwards(0);
			lotteryView.stopRotate();
			btn_start.stopRotation();
			lotteryView.rotateDisable();
			tv_info.setText("点击转盘中间的按钮开始");
		}
		
		@Override
		protected synchronized void doStartGame() {
			// Repeated taps during a spin start neither a second spin nor a second request,
			// because begin enables rotation before the request is made.
			if(!lotteryView.isRotateEnabled()){
				
				//开始 
				begin(Math.abs(  50), 8, false);
				int[] picIds = new int[]{R.drawable.dazhuanpan_arrow_green,R.drawable.dazhuanpan_arrow_red};
				btn_start.startRoation(picIds, 200);
				getGameData();
			}
		}
		
		@Override
		protected void getGameData() {
			submitEvt = new OnCvDataEvent() {
				
				@Override
				public void onDataError(String errinfo) {
					gameReset();
					// When showLoginErrorEx returns false, the error text is shown in an alert
					// dialog with a single dismiss button.
					if(!CtUrlHelper.showLoginErrorEx(DaZhuanPanGameInfoAct.this, errinfo, true)){
						AlertDialog.Builder builder = new AlertDialog.Builder(DaZhuanPanGameInfoAct.this);
						builder.setTitle("错误");
						builder.setMessage(errinfo);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}
				
				@Override
				public void onDataLoaded(CvHelper cv) { 
					// A missing resMsg clears the previous one, so an older message is not shown
					// after this spin.
					if(cv.getCurrentDataMap().get("resMsg")!=null){ //返回消息
						resMsg = (String) cv.getCurrentDataMap().get("resMsg");
					} else {
						resMsg = null;
					}
					
					if(cv.getCurrentDataMap().get("rewardId")!=null){
						rewardId = TypeUtil.ObjectToIntDef(cv.getCurrentDataMap().get("rewardId"), 0);
						
						// If no entry's ID matches, rewardRank is 0.
						rewardRank = 0;
						for (Map<String, Object> data : rewardlist) {
							if(rewardId == TypeUtil.ObjectToInt(data.get("ID"))){
								rewardRank = TypeUtil.ObjectToIntDef(data.get("奖品级别"), 0);
								break;
							}
						}
						
						// The target is handed to the wheel through mRewardTask, posted with zero
						// delay, so it runs on the handler's next pass rather than inside this
						// callback.
						mRewardHandler.postDelayed(mRewardTask, 0);
					} else {
						// Without a rewardId the spin is abandoned: ids are zeroed, the wheel is
						// reset and an error is shown.
						rewardId = 0;
						rewardRank = 0;
						gameReset();
						UserApp.showMessage(DaZhuanPanGameInfoAct.this, "错误", "数据出错了，请稍后重试");
					}
					
					
				}

				@Override
				public void afterFetchData() {
				}

				@Override
				public void onDataCanceled() {
					UserApp.showToast(DaZhuanPanGameInfoAct.this, "抽奖被取消");
					gameReset();
				}
			};
			
			super.getGameData();
			
		}
	
	Handler mRewardHandler = new Handler();
	private Runnable mRewardTask = new Runnable() {
        @Override
        public void run() {
        	
        	int id = 0;
			// id becomes the index of the entry whose ID equals rewardId, e.g. rewardId 7 among
			// entries with IDs 3, 7, 9 gives 1; with no match the loop ends with id equal to
			// rewardlist.size().
			for (id = 0; id < rewardlist.size(); id++) {
				if(TypeUtil.ObjectToInt(rewardlist.get(id).get("ID"))==rewardId){
					break;
				}
			}
			
			UserApp.LogD("获奖ID："+id);
			// The award is set only if the wheel is not already marked as rotating, so a second
			// posted task leaves the first target in place.
			if(!lotteryView.isRoating()){
				lotteryView.setAwards(id);
				lotteryView.setRoating(true);
			}
        }
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		if (lotteryView!=null) {
			// lotteryView is null until initGame has found it, so the wheel is restarted only once
			// it exists.
			lotteryView.start(true);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (lotteryView!=null) {
			// Once the wheel exists, pausing resets it and abandons any spin in progress.
			gameReset();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
