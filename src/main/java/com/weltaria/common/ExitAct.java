/*
 * Exit screen that only loads act_exit through BaseAct's setContentView hook.
 */
package com.weltaria.common;

/**
 * @Description: 退出页
 */
public class ExitAct extends BaseAct {

	@Override
	protected void setContentView() {
		setContentView(R.layout.act_exit);
	}
}
