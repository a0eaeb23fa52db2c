/*
 * Stand-in for greendroid's PageIndicator: a row of dots, the active one highlighted.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {
	private int dotCount = 0;
	private int activeDot = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fixed size and colours here; greendroid's PageIndicator takes its dot drawable, spacing
		// and count from the attributes.
		radius = 4 * context.getResources().getDisplayMetrics().density;
	}

	public void setDotCount(int count) {
		dotCount = count;
		requestLayout();
		invalidate();
	}

	public void setActiveDot(int index) {
		activeDot = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (dotCount * radius * 4), widthMeasureSpec),
				resolveSize((int) (radius * 4), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float start = (getWidth() - dotCount * radius * 4) / 2 + radius * 2;
		for (int i = 0; i < dotCount; i++) {
			paint.setColor(i == activeDot ? Color.rgb(0xFF, 0x45, 0x00) : Color.LTGRAY);
			canvas.drawCircle(start + i * radius * 4, getHeight() / 2f, radius, paint);
		}
	}
}
