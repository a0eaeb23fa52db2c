/*
 * Exit screen that extends the shared exit activity and closes itself shortly after its controls
 * are set up.
 */
package com.weltaria.shouzhuan;

import android.os.Bundle;
import android.os.Handler;

import com.weltaria.common.UserApp;

public class ExitAct extends com.weltaria.common.ExitAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        super.setContentView();
    }

    @Override
    protected void initControls() {
        super.initControls();
        startAd();
    }


    /**
     * Posts mFinishTask 100 ms later so the screen shows briefly before finishAct runs.
     */
    void startAd() {
        mHandler.postDelayed(mFinishTask, 100);
    }

    private Handler mHandler = new Handler();
    private Runnable mFinishTask = new Runnable() {

        @Override
        public void run() {
            UserApp.LogD("关闭广告");
            finishAct();
        }
    };

    @Override
    public void onDestroy() {
        // Removing the pending task keeps finishAct from running on a destroyed activity if it is
        // torn down within those 100 ms.
        mHandler.removeCallbacks(mFinishTask);
        super.onDestroy();
    }
}
