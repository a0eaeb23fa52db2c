/*
 * Draws adapter rows around currentItem, shifted up by a fractional offset, and animates scroll
 * with a runnable that recomputes the eased distance from the start item every 20 ms. Each frame
 * goes through setCurrentItem, which wraps or clamps, fires changing listeners on each item change
 * and resets offset, so offset is written after it.
 */
package com.weltaria.shouzhuan.game.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.weltaria.shouzhuan.game.wheel.adapter.WheelViewAdapter;

/**
 * 滚轮：竖向显示若干项，可循环；scroll(n, time) 在 time 毫秒内滚过 n 项（可为负），停在 (起点+n) 取模的项上
 */
public class WheelView extends View {
	private static final int FRAME_MS = 20;

	private WheelViewAdapter viewAdapter;
	private int visibleItems = 3;
	private boolean cyclic = false;
	private int currentItem = 0;
	/** 当前项之上的滚动偏移，单位为项（0..1） */
	private float offset = 0;
	private boolean scrolling = false;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 直接跳到某项，不动画 */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0)
			return;
		// Cyclic wheels wrap negatives too: with 6 items, -1 becomes 5 and 12 becomes 0; others
		// clamp to 0..count-1.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
		offset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners)
				l.onChanged(this, old, currentItem);
		}
		invalidate();
	}

	/** 在 time 毫秒内滚过 itemsToScroll 项，先快后慢 */
	public void scroll(final int itemsToScroll, final int time) {
		final int start = currentItem;
		final long frames = Math.max(1, time / FRAME_MS);
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners)
				l.onScrollingStarted(this);
		}
		post(new Runnable() {
			long frame = 0;

			public void run() {
				frame++;
				float t = (float) frame / frames;
				// Ease-out curve: scrolling 10 items in 200 ms gives 10 frames; frame 1 has done
				// 1.9, one item on with offset 0.9, and frame 5 reaches 7.5.
				float done = itemsToScroll * (1 - (1 - t) * (1 - t));
				int whole = (int) Math.floor(done);
				setCurrentItem(start + whole);
				// floor keeps offset in [0,1) for negative scrolls: done -1.9 gives whole -2 and
				// offset 0.1.
				offset = done - whole;
				if (frame < frames) {
					postDelayed(this, FRAME_MS);
					return;
				}
				// Lands exactly on the target, wrapped or clamped, before the finish is reported.
				setCurrentItem(start + itemsToScroll);
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(WheelView.this);
			}
		});
	}

	private int itemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = itemsCount();
		if (count == 0 || getHeight() == 0)
			return;
		float itemHeight = (float) getHeight() / visibleItems;
		int half = visibleItems / 2;
		// One extra row past each edge shows the partly visible rows while offset is between 0 and
		// 1.
		for (int i = -half - 1; i <= half + 1; i++) {
			int index = currentItem + i;
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			View item = viewAdapter.getItem(index, null, null);
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) itemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, getWidth(), (int) itemHeight);
			canvas.save();
			// With 3 visible items the current item fills the middle row at offset 0, and every
			// row moves up as offset grows.
			canvas.translate(0, (i + half - offset) * itemHeight);
			item.draw(canvas);
			canvas.restore();
		}
	}
}
