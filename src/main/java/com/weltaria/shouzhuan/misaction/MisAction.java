/*
 * Contract each task action implements: run, check result, forward activity results, release.
 */
package com.weltaria.shouzhuan.misaction;

import android.content.Intent;

public interface MisAction {
	void execute();
	// 查看执行是否成功
	void checkRes();
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void destroy();
}
