/*
 * Activity group base class. Its onCreate finishes at once, skipping layout and controls, when
 * initMainAct() returns false. Otherwise it loads the layout and binds the controls, then runs
 * onStartRun() on the first onResume only.
 */
package com.weltaria.common;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Menu;

/**
 * @Description: 主界面活动组：initMainAct() 成功后 setContentView()、initControls()，启动后 onStartRun()
 */
@SuppressWarnings("deprecation")
public class MainActGroup extends ActivityGroup {
	private boolean started = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!initMainAct()) {
			finish();
			return;
		}
		setContentView();
		initControls();
	}

	/** 初始化主活动，返回是否成功 */
	protected boolean initMainAct() {
		return true;
	}

	protected void setContentView() {
	}

	protected void initControls() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// started belongs to this instance, so later resumes, e.g. returning from another screen,
		// do not call onStartRun again.
		if (!started) {
			started = true;
			onStartRun();
		}
	}

	/** 主界面第一次显示后调用一次 */
	public void onStartRun() {
	}

	public void finishAct() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
