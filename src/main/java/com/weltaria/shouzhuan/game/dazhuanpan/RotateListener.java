/*
 * Callback that receives a string when a rotation ends.
 */
package com.weltaria.shouzhuan.game.dazhuanpan;

public interface RotateListener {
 
	public void showEndRotate(String str);
	
}
