/*
 * Callback that receives a WheelView and the index of a clicked item.
 */
package com.weltaria.shouzhuan.game.wheel;

public interface OnWheelClickedListener {
    public void onItemClicked(WheelView wheel, int itemIndex);
}
