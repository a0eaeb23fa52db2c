/*
 * Runs the splash timing and a looping dot animation on a Handler, one tick every 200 ms. The
 * first tick starts app setup in the activity and copies the splash image into internal storage.
 * Every later tick checks whether the activity should move on: either the minimum tick count is
 * reached with setup marked ready, or the maximum count is hit. init must be given the activity
 * before the first tick, because the task calls back into it.
 */
package com.weltaria.common.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WelcomeActHelper {
	public WelcomeAct theAct;

	/**
	 * These limits count 200 ms ticks, so with the defaults the screen stays at least about 1.2 s
	 * and at most about 20 s.
	 */
	int showMinTime = 6;
	int showMaxTime = 100;

	private Handler mHandler = new Handler();
    private boolean mAniRunning = true;

    public int getShowMinTime() {
		return showMinTime;
	}

	public void setShowMinTime(int showMinTime) {
		this.showMinTime = showMinTime;
	}

	public int getShowMaxTime() {
		return showMaxTime;
	}

	public void setShowMaxTime(int showMaxTime) {
		this.showMaxTime = showMaxTime;
	}

	public void init(WelcomeAct act) {
		theAct = act;
	}

	public void startProgressAnim() {
		mAniRunning = true;
		// Resets only the dot position; totalAniCounter keeps counting, so a pause and resume
		// neither restarts the timing nor repeats the first-tick setup.
		imgAniCounter = -1;
		mHandler.postDelayed(mAniTask, 200);
	}
	
	public void stopProgressAnim() {
		mAniRunning = false;
		mHandler.removeCallbacks(mAniTask);
	}
    
    /**
     * When set, the array must hold at least eight entries, because each tick walks indices 0 to
     * 7; null entries are skipped.
     */
    public ImageView[] imgAniPP = null;
    private int imgAniCounter = 0;
    private int totalAniCounter = 0;
    
    private Runnable mAniTask = new Runnable() {
        public void run() {
        	imgAniCounter++;
        	totalAniCounter++;
        	if (totalAniCounter == 1) {
        		theAct.initAppTask();
        		initFile();
    		}

        	// 达到最短显示时间且初始化完成，或超过最长显示时间时结束
        	if ((totalAniCounter >= showMinTime && theAct.bIsInitReady != 0) || totalAniCounter >= showMaxTime) {
        		if(theAct.bIsInitReady == 1){
        			theAct.initSuccess();
        		}
        		else {
        			theAct.initFail();
        		}
        		return;
        	}

        	// The counter runs 0 to 6 and wraps at 7, so two neighbouring dots light up: counter 3
        	// selects dots 3 and 4, and counter 6 selects dots 6 and 7.
        	if (imgAniCounter == 7) {
        		imgAniCounter = 0;
        	}
        	if (imgAniPP != null) {
                for (int i = 0; i < 8; i++) {
                    if (imgAniPP[i] != null) {
                        if (i == imgAniCounter || i == (imgAniCounter + 1)) {
                            imgAniPP[i].setSelected(true);
                        } else {
                            imgAniPP[i].setSelected(false);
                        }
                    }
                }
            }

            // stopProgressAnim clears this flag and removes any pending post, so no tick is queued
            // after a pause or stop.
            if (mAniRunning) {
                mHandler.postDelayed(this, 200);
            }
        }
    };
    
    // 初始化文件
  	protected void initFile() {
  		try {
  			String fileName = "app_show.png";
  			File file = new File(theAct.getFilesDir(), fileName); 
  			// 第一次启动，覆盖应用启动时的欢迎图
  			if (UserApp.isFirstStartVer(theAct) || !file.exists()) {
  				InputStream inStream = null;
				try {
					// The asset is streamed in 1 KB chunks into the app files directory under the
					// same name.
					inStream = theAct.getAssets().open(fileName);
					
					FileOutputStream outputStream = theAct.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024];
	                int count = 0;
	                while ((count = inStream.read(buffer)) > 0) {
	                    outputStream.write(buffer, 0, count);
	                }
	                inStream.close();
	                
	                outputStream.close();
				} catch (Exception e) {
					// asset中没有文件
					// 默认加载应用图标
					Bitmap pic = BitmapFactory.decodeResource(this.theAct.getResources(), R.drawable.app_icon);

					// The fallback icon is written as JPEG at quality 100, although the file keeps
					// its .png name.
					FileOutputStream outputStream = theAct.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					pic.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

					outputStream.flush();
					outputStream.close();
				}
  			}
  		} catch (Exception e1) {
  			// Any failure, including one in the fallback, is only printed, and the splash flow
  			// continues either way.
  			e1.printStackTrace();
  		}
  	}
}
