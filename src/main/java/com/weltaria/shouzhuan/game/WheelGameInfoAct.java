/*
 * Runs a three-reel slot game. initGame sets up three cyclic six-image WheelViews with listeners.
 * doStartGame resets the reels and asks for a result only when no reel is spinning. The data
 * callback looks up the reward level, then picks spin distances whose remainders modulo ImgSize
 * form the matching pattern. The flags scrolling1..3 track which reel is moving, each finished
 * spin stores its resting index in item1..item3, and the end of wheel_img's spin calls
 * showRewardMsg.
 */
package com.weltaria.shouzhuan.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.game.wheel.OnWheelChangedListener;
import com.weltaria.shouzhuan.game.wheel.OnWheelScrollListener;
import com.weltaria.shouzhuan.game.wheel.WheelView;
import com.weltaria.shouzhuan.game.wheel.adapter.AbstractWheelTextAdapter;

import java.util.Map;

/**
 * 老虎机游戏
 */
public class WheelGameInfoAct extends GameInfoAct {
	/**
	 * Number of images per reel, used both as the visible item count and as the modulus that
	 * decides which image a spin lands on.
	 */
	static final int ImgSize=6;
	
	/**
	 * Set while the matching reel is moving; doStartGame refuses to start while any of them is
	 * true.
	 */
	private boolean scrolling1 = false;
	private boolean scrolling2 = false;
	private boolean scrolling3 = false;
	
	/**
	 * Resting index of each reel after its last spin; item2 is taken from wheel_city and item3
	 * from wheel_img.
	 */
	int item1=1;
	int item2=1;
	int item3=1;
	
	@Override
	public void doInit(){
		viewName="wheel";
		super.doInit();
	}
	
	
	WheelView wheel_country;
	WheelView wheel_img;
	WheelView wheel_city;
	
	@Override
	public void initGame() {
		wheel_country = (WheelView) findViewById(R.id.country);
		wheel_img = (WheelView) findViewById(R.id.img);
		wheel_city = (WheelView) findViewById(R.id.city);
		
		wheel_country.setVisibleItems(ImgSize);
		wheel_country.setViewAdapter(new CountryAdapter(this));
		wheel_country.setCyclic(true);
		
		wheel_img.setVisibleItems(ImgSize);
		wheel_img.setViewAdapter(new CountryAdapter(this));
		wheel_img.setCyclic(true);
		
		wheel_city.setVisibleItems(ImgSize);
		wheel_city.setViewAdapter(new CountryAdapter(this));
		wheel_city.setCyclic(true);

		// add listeners
		wheel_country.addChangingListener(new OnWheelChangedListener() {
			// Change events are logged only while no scroll begun through the scrolling listener
			// is in progress on this reel.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling1) {
					UserApp.LogD("Change", newValue+"");
				}
			}
		});

		wheel_country.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling1 = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling1 = false;
				item1=wheel.getCurrentItem();
				UserApp.LogD("onScrollingFinished", wheel.getCurrentItem()+"");
			}
		});
		
		wheel_city.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling3) {
					UserApp.LogD("Change", newValue+"");
				}
			}
		});

		wheel_city.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling3 = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling3 = false;
				item2=wheel.getCurrentItem();
				UserApp.LogD("onScrollingFinished", wheel.getCurrentItem()+"");
			}
		});
		
		wheel_img.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling2) {
					UserApp.LogD("Change", newValue+"");
				}
			}
		});

		wheel_img.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling2 = true;
			}
			public void onScrollingFinished(WheelView wheel) {
				scrolling2 = false;
				item3=wheel.getCurrentItem();
				UserApp.LogD("onScrollingFinished", wheel.getCurrentItem()+"");
				// Only wheel_img's listener shows the reward, because all three reels spin for the
				// same 5000 ms and wheel_img is started last in scollWheel.
				showRewardMsg();
			}
		});
		
		// Each reel starts at item 0, so the spin distance modulo ImgSize decides the final image.
		wheel_country.setCurrentItem(0);
		wheel_city.setCurrentItem(0);
		wheel_img.setCurrentItem(0);
		
		bGameReady=true;
}


	/**
	 * Clears the flags as well as the positions, so a failed or cancelled request leaves
	 * doStartGame able to start again.
	 */
	protected void gameReset() {
		scrolling1 = false;
		scrolling2 = false;
		scrolling3 = false;
		
		wheel_country.setCurrentItem(0);
		wheel_city.setCurrentItem(0);
		wheel_img.setCurrentItem(0);
		
	};
	@Override
	protected synchronized void doStartGame() {
		// Ignores a start request while any reel still spins; otherwise the reels return to 0
		// before the result is requested.
		if (scrolling1==false && scrolling2==false && scrolling3==false){
			this.gameReset();
			getGameData();
		}
		
	}
	
	
	@Override
	protected  void getGameData(){
		// The callback is stored in submitEvt before super.getGameData() issues the request.
		this.submitEvt=new OnCvDataEvent(){

			@Override
			public void onDataError(String errMsg) {
				gameReset();
				
				// An error that showLoginErrorEx does not handle as a login error is shown in a
				// plain dialog with one dismiss button.
				if(! CtUrlHelper.showLoginErrorEx(WheelGameInfoAct.this, errMsg, true)){
					AlertDialog.Builder abtDialog = new AlertDialog.Builder(
							WheelGameInfoAct.this);

					abtDialog.setTitle("错误");
					abtDialog.setMessage(errMsg);
					abtDialog.setPositiveButton("确定", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					abtDialog.show();
				}

			}

			@Override
			public void onDataLoaded(CvHelper cvh) {
				// resMsg is cleared when absent, so an earlier message is not reused.
				if (cvh.getCurrentDataMap().get("resMsg")!=null){
					resMsg=(String) cvh.getCurrentDataMap().get("resMsg");
				}else{
					resMsg=null;
				}
				
				if (cvh.getCurrentDataMap().get("rewardId")!=null){
					rewardId=TypeUtil.ObjectToIntDef(cvh.getCurrentDataMap().get("rewardId"),0);
					rewardRank=0;
					// Finds the reward level from the row whose "ID" equals rewardId; with no
					// match rewardRank stays 0 and the reels show the no-prize pattern.
					for (Map<String, Object> data : rewardlist) {
						if (rewardId ==TypeUtil.ObjectToInt(data.get("ID"))){
							rewardRank =TypeUtil.ObjectToIntDef(data.get("奖品级别"),0);
							break;
						}
					}
					// The reels go back to 0 before spinning so the chosen distances land on the
					// intended images.
					gameReset();
					scollWheel();
				}else{
					rewardId=0;
					rewardRank=0;
					gameReset();
					UserApp.showMessage(WheelGameInfoAct.this,"错误", "数据出错了，请稍后重试");
				}
			}

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {
				UserApp.showToast(WheelGameInfoAct.this, "取消");
				gameReset();
			}};
			
			super.getGameData();
	}

	void scollWheel(){
		// Each distance lies in 21..199: Math.random()*200 truncates to 0..199 and values up to 20
		// are drawn again, so every reel turns more than three full cycles.
		lottery=new int[3];
		int i,j,k;
		// All three reels need remainder 0, e.g. i=24, j=42, k=186.
		if (rewardRank==1){//全中
			do{
				i=(int) (Math.random()*200);
			}while((i<=20 || (i % ImgSize != 0)));
			do{
				j=(int) (Math.random()*200);
			}while((j<=20 || (j % ImgSize != 0)));
			do{
				k=(int) (Math.random()*200);
			}while((k<=20 || (k % ImgSize != 0)));
			lottery[0]=i;
			lottery[1]=j;
			lottery[2]=k;
		}else if (rewardRank==2){//三个相同，余数为5或4
			do{
				i=(int) (Math.random()*200);
			}while((i<=20 || (i % ImgSize != (ImgSize-1) ) && (i % ImgSize != (ImgSize-2))));
			do{
				j=(int) (Math.random()*200);
			}while((j<=20 || (j % ImgSize != i % ImgSize)));
			do{
				k=(int) (Math.random()*200);
			}while((k<=20 || (k % ImgSize != i % ImgSize)));
			lottery[0]=i;
			lottery[1]=j;
			lottery[2]=k;
		}else if (rewardRank==3){//三个相同，余数为3、2或1
			do{
				i=(int) (Math.random()*200);
			}while((i<=20 || (i % ImgSize != ImgSize-3) && (i % ImgSize != ImgSize-4 )&& (i % ImgSize != ImgSize-5)));
			do{
				j=(int) (Math.random()*200);
			}while((j<=20 || (j % ImgSize != i % ImgSize)));
			do{
				k=(int) (Math.random()*200);
			}while((k<=20 || (k % ImgSize != i % ImgSize)));
			lottery[0]=i;
			lottery[1]=j;
			lottery[2]=k;
		}else if (rewardRank==4){//恰好两个相同
			do{
				i=(int) (Math.random()*200);
			}while((i<=20));
			
			do{
				j=(int) (Math.random()*200);
			}while((j<=20));
			
			do{
				// k is redrawn until exactly two remainders match: i and j agree and k differs, or
				// i and j differ and k matches one of them. E.g. i=25 and j=31 both leave 1, so
				// k=26 is accepted and k=37 is rejected.
				k=(int) (Math.random()*200);
			}while((k<=20) || !(j % ImgSize == i % ImgSize && k % ImgSize != i % ImgSize) 
							&& !(j % ImgSize != i % ImgSize && k % ImgSize == j % ImgSize)
							&& !(j % ImgSize != i % ImgSize && k % ImgSize  == i % ImgSize));
			lottery[0]=i;
			lottery[1]=j;
			lottery[2]=k;
		}	
		else {//其他
			// All remainders must differ: j avoids i's and k avoids both, e.g. 22, 23, 24 leave 4,
			// 5, 0.
			do{
				i=(int) (Math.random()*200);
			}while((i<=20	));
			do{
				j=(int) (Math.random()*200);
			}while((j<=20) || (j % ImgSize == i % ImgSize));
			
			do{
				k=(int) (Math.random()*200);
			}while((k<=20) || (k % ImgSize == i % ImgSize) || k % ImgSize == j % ImgSize);
						
			lottery[0]=i;
			lottery[1]=j;
			lottery[2]=k;
		}
		UserApp.LogD("reward="+rewardRank+":"+lottery[0]+","+lottery[1]+","+lottery[2]);
		// The distances are passed negated; lottery[1] drives wheel_city and lottery[2] drives
		// wheel_img.
		mixWheel(wheel_country,-lottery[0]);
		mixWheel(wheel_city,-lottery[1]);
		mixWheel(wheel_img,-lottery[2]);
	}
    private int[] lottery;
	private void mixWheel(WheelView wv,int dir){
		// Every spin lasts 5000 ms whatever its distance.
		wv.scroll(dir, 5000);
	}
	
	 /**
	  * Supplies six items per reel; countries and flags must keep the same length and order, since
	  * getItemsCount reads one and getItem indexes the other.
	  */
	 private class CountryAdapter extends AbstractWheelTextAdapter{
		 private String countries[] = new String[] {"碎片3", "皇冠", "钻石1","钻石2","碎片1","碎片2"};
		 private int[] flags=new int[]{R.drawable.wheel_1,R.drawable.wheel_2_1,R.drawable.wheel_2_2
				 ,R.drawable.wheel_3_1,R.drawable.wheel_3_2,R.drawable.wheel_3_3};

		    protected CountryAdapter(Context context) {
		        super(context, R.layout.wheel_country, 0);
		    }

		    @Override
		    public View getItem(int index, View cachedView, ViewGroup parent) {
		        View view = super.getItem(index, cachedView, parent);
		        ImageView img = (ImageView) view.findViewById(R.id.flag);
		        img.setImageResource(flags[index]);
		        return view;
		    }

		    @Override
		    public int getItemsCount() {
		        return countries.length;
		    }

		    @Override
		    protected CharSequence getItemText(int index) {
		        return countries[index];
		    }
	 }
		

}
