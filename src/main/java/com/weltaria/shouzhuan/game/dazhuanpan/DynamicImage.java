/*
 * Cycles an image view through drawable ids: startRoation shows the first and posts a runnable
 * that advances one image per interval and reposts itself; stopRotation cancels it and shows the
 * first image again.
 */
package com.weltaria.shouzhuan.game.dazhuanpan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 轮流显示几张图片的按钮（转盘中间的箭头）
 */
public class DynamicImage extends ImageView {
	private int[] images;
	private int interval;
	private int shown;
	private final Runnable next = new Runnable() {
		public void run() {
			shown = (shown + 1) % images.length;
			setImageResource(images[shown]);
			postDelayed(this, interval);
		}
	};

	public DynamicImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startRoation(int[] drawableIds, int intervalMs) {
		// Cancels an earlier cycle first so two runnables never alternate images at once.
		removeCallbacks(next);
		images = drawableIds;
		interval = intervalMs;
		shown = 0;
		setImageResource(images[0]);
		postDelayed(next, interval);
	}

	public void stopRotation() {
		removeCallbacks(next);
		if (images != null)
			setImageResource(images[0]);
	}
}
