/*
 * Animates a six-sector prize wheel with one frame runnable that reposts itself every 30 ms: it
 * adds step to angle while rotation is enabled, and after setRoating(true) eases toward stopAngle,
 * then clears both flags and reports the pointed sector's text. onDraw only reads angle, colors
 * and texts. award and turns must be set before setRoating(true), which fixes stopAngle from them.
 */
package com.weltaria.shouzhuan.game.dazhuanpan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 大转盘：六个奖项的扇区，指针在正上方。rotateEnable() 开始转动，setAwards(i) 与 setRoating(true)
 * 之后转满 setDirection 给的圈数并减速，停在第 i 个扇区的正中，然后转动关闭并把指针所指的奖项告诉 RotateListener
 */
public class LotteryView extends View {
	private static final int SECTORS = 6;
	private static final int FRAME_MS = 30;

	private int[] colors;
	private String[] texts;
	private RotateListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 转盘顺时针转过的角度 */
	private float angle = 0;
	private float step = 10;
	private int turns = 3;
	private boolean rotateEnabled = false;
	private boolean roating = false;
	private int award = 0;
	private float stopAngle;
	private boolean running = false;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!running)
				return;
			if (rotateEnabled) {
				if (roating) {
					float left = stopAngle - angle;
					// Moves one eighth of the remaining distance, capped at step and never under 1
					// degree, so the wheel keeps full speed until within 8*step degrees and still
					// reaches stopAngle; with step 10 and 40 degrees left it moves 5.
					angle += Math.max(1f, Math.min(step, left / 8));
					if (angle >= stopAngle) {
						angle = stopAngle;
						roating = false;
						rotateEnabled = false;
						if (listener != null)
							listener.showEndRotate(textOf(pointedSector()));
					}
				} else {
					angle += step;
				}
				invalidate();
			}
			// Reposts even while idle, so rotateEnable alone resumes motion on the next frame.
			postDelayed(this, FRAME_MS);
		}
	};

	public LotteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initAll(int[] colors, String[] texts) {
		this.colors = colors;
		this.texts = texts;
		invalidate();
	}

	public void setRotateListener(RotateListener l) {
		listener = l;
	}

	/** 开始（或恢复后重新开始）绘制循环 */
	public void start(boolean restart) {
		removeCallbacks(frame);
		running = true;
		post(frame);
	}

	/** jd：每帧转过的角度；times：减速前至少再转的圈数 */
	public void setDirection(float jd, int times, boolean isadapter) {
		step = jd;
		turns = times;
	}

	public void rotateEnable() {
		rotateEnabled = true;
	}

	public void rotateDisable() {
		rotateEnabled = false;
		roating = false;
	}

	public boolean isRotateEnabled() {
		return rotateEnabled;
	}

	public void setAwards(int sectorIndex) {
		award = sectorIndex;
	}

	/** true：向选中的扇区减速停下 */
	public void setRoating(boolean slowing) {
		if (slowing && !roating) {
			// target is the angle mod 360 that puts sector award's centre under the pointer; with
			// award 2, angle 300 and turns 3: target 210, forward gap ((210-300)%360+360)%360 =
			// 270, stopAngle 300+1080+270 = 1650, which is 210 mod 360. Only computed when slowing
			// starts.
			float target = 360 - (award * 60 + 30);
			float now = angle % 360;
			stopAngle = angle + turns * 360 + ((target - now) % 360 + 360) % 360;
		}
		roating = slowing;
	}

	public boolean isRoating() {
		return roating;
	}

	public void stopRotate() {
		roating = false;
		rotateEnabled = false;
	}

	/** 指针所指的扇区 */
	private int pointedSector() {
		// Sector i spans angle+60i to angle+60i+60 clockwise from the top, so the top falls in
		// sector floor(((360-angle%360)%360)/60); at 1650 that is 150/60, sector 2.
		return (int) (((360 - angle % 360) % 360) / 60) % SECTORS;
	}

	private String textOf(int i) {
		return texts != null && i >= 0 && i < texts.length && texts[i] != null ? texts[i] : "";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		if (size == 0 || colors == null)
			return;
		RectF oval = new RectF((getWidth() - size) / 2 + 4, (getHeight() - size) / 2 + 4, (getWidth() + size) / 2 - 4,
				(getHeight() + size) / 2 - 4);
		for (int i = 0; i < SECTORS; i++) {
			float start = -90 + i * 60 + angle;
			int color = colors[i % colors.length];
			paint.setColor(color);
			canvas.drawArc(oval, start, 60, true, paint);
			// 浅色扇区用黑字，深色扇区用白字；名称按空格分行，每行沿扇区的弧居中，放不下时缩小
			boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 140000;
			// Pure red sums to 76245 and gets white text; yellow sums to 225930 and gets black.
			paint.setColor(light ? Color.BLACK : Color.WHITE);
			String[] lines = textOf(i).split(" ");
			for (int l = 0; l < lines.length; l++) {
				RectF inner = new RectF(oval);
				inner.inset(size / 8 + l * size / 12, size / 8 + l * size / 12);
				Path arc = new Path();
				arc.addArc(inner, start, 60);
				float arcLength = (float) (Math.PI * inner.width() / 6);
				float room = arcLength * 0.9f;
				paint.setTextSize(size / 16);
				float width = paint.measureText(lines[l]);
				if (width > room) {
					paint.setTextSize(size / 16 * room / width);
					width = room;
				}
				canvas.drawTextOnPath(lines[l], arc, (arcLength - width) / 2, 0, paint);
			}
		}
		paint.setColor(Color.RED);
		Path pointer = new Path();
		pointer.moveTo(getWidth() / 2f - size / 24, oval.top);
		pointer.lineTo(getWidth() / 2f + size / 24, oval.top);
		pointer.lineTo(getWidth() / 2f, oval.top + size / 10);
		pointer.close();
		canvas.drawPath(pointer, paint);
	}
}
