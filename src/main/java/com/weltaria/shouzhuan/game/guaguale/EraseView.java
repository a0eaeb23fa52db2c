/*
 * Scratch-card cover: a gray bitmap the view's size is drawn on top, and touch events draw
 * CLEAR-mode round strokes into it, leaving those pixels transparent. Each size change rebuilds
 * and refills the bitmap; reset refills the existing one.
 */
package com.weltaria.shouzhuan.game.guaguale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 刮刮乐的涂层：盖在奖品文字上，手指划过的地方被擦掉；reset() 重新盖上
 */
public class EraseView extends View {
	private Bitmap cover;
	private Canvas coverCanvas;
	private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;

	public EraseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CLEAR makes strokes set pixels transparent rather than paint over them; the 40dp width
		// is scaled by density.
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeCap(Paint.Cap.ROUND);
		eraser.setStrokeWidth(40 * context.getResources().getDisplayMetrics().density);
	}

	public void reset() {
		if (cover != null)
			cover.eraseColor(Color.GRAY);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			coverCanvas = new Canvas(cover);
			reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until the first nonzero size there is no bitmap, so touches are not consumed.
		if (coverCanvas == null)
			return false;
		// A down event sets the start point so a new stroke is not joined to the end of the last
		// one.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		coverCanvas.drawLine(lastX, lastY, ev.getX(), ev.getY(), eraser);
		lastX = ev.getX();
		lastY = ev.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (cover != null)
			canvas.drawBitmap(cover, 0, 0, null);
	}
}
