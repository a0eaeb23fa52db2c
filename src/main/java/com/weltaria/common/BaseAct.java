/*
 * Base activity whose onCreate runs setContentView() and then initControls(). Subclasses override
 * setContentView() to load a layout and call super.initControls(), so the shared header is bound
 * only after the layout exists.
 */
package com.weltaria.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * @Description: 活动基类：onCreate 依次调用 setContentView()、标题栏绑定、initControls()
 */
public class BaseAct extends Activity {
	protected BaseActivityHelper baseHelper = new BaseActivityHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		initControls();
	}

	/** 设置内容视图 */
	protected void setContentView() {
	}

	/** 初始化控件 */
	protected void initControls() {
		baseHelper.init(this);
	}

	public void finishAct() {
		finish();
	}

	/** 布局里 android:onClick 的处理方法 */
	public void onClick_Event(View v) {
	}
}
