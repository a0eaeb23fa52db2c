/*
 * Splash screen that shows an optional channel logo while WelcomeActHelper runs a progress
 * animation. Afterwards it sends the user to the guide on the first start of a version, or to the
 * main screen otherwise. The helper drives the timing: on its first tick it calls initAppTask,
 * which sets bIsInitReady, and later it calls initSuccess or initFail. Each of these leaves the
 * screen unless the activity is already finishing.
 */
package com.weltaria.common.act;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;

public class WelcomeAct extends BaseAct {
    public SharedPreferences isFirstSettings;

    protected WelcomeActHelper theHelper = new WelcomeActHelper();

    /**
     * Stays 0 until initAppTask runs; when the wait ends, the helper treats 1 as success and any
     * other value as failure.
     */
    public int bIsInitReady = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UserApp.curApp().clearSaveAppInfo();
        super.onCreate(savedInstanceState);
        UserApp.curApp().onAppStart();
        initControls();
    }

    @Override
    protected void initControls() {
        setContentView(R.layout.act_welcome);
        theHelper.init(this);

        String channel = UserApp.curApp().getAppChannel();
        // Looks up a drawable named after the channel, so channel "ABC" gives cl_abc. A result of
        // 0 or less means there is no such image, and the view is hidden.
        int res_img_channel = CtUrlHelper.getAndroidResourceIdOfURL("res://drawable/cl_" + channel.toLowerCase());
        ImageView imgChannel = (ImageView) findViewById(R.id.img_channel);
        if (res_img_channel > 0) {
            imgChannel.setImageResource(res_img_channel);
            imgChannel.setVisibility(View.VISIBLE);
        }
        else {
            imgChannel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Started on every resume and stopped in onPause and onStop, so ticks stop while the
        // screen is not in front and a resume never adds a second tick chain.
        theHelper.startProgressAnim();

        super.onResume();
    }

    @Override
    protected void onPause() {
        theHelper.stopProgressAnim();
        super.onPause();
    }

    @Override
    protected void onStop() {
        theHelper.stopProgressAnim();
        
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every back-key event, so the user cannot leave the splash before the helper
        // ends it.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void initAppTask() {
        bIsInitReady = 1;
    }

    public void initSuccess() {
        if (!isFinishing()) {
            // 第一次启动
            if (UserApp.isFirstStartVer(this)) {
                BaseActivityHelper.showGuide(this);
                // The version is recorded only after the guide starts, so the helper's file setup
                // on its first tick still sees a first start.
                UserApp.setLastVer(this);
            }
            else {
                BaseActivityHelper.showMain(this);
            }

            finishAct();
        }
    }

    public void initFail() {
        if (!isFinishing()) {
            // The error toast appears only when initAppTask never ran before the maximum wait ran
            // out.
            if (bIsInitReady == 0) {
                UserApp.showToastLong(getString(R.string.load_data_error));
            }
            finishAct();
        }
    }
}
