/*
 * Stand-in for greendroid's PagedView: shows one adapter page at a time and moves to the next or
 * previous page on a horizontal swipe, telling the listener.
 */
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagedView extends FrameLayout {

	public interface OnPagedViewChangeListener {
		void onStartTracking(PagedView pagedView);

		void onStopTracking(PagedView pagedView);

		void onPageChanged(PagedView pagedView, int previousPage, int newPage);
	}

	private PagedAdapter adapter;
	private OnPagedViewChangeListener listener;
	private int currentPage = 0;
	private float downX;
	private View pageView;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (currentPage >= adapter.getCount())
				currentPage = 0;
			showPage();
		}
	};

	public PagedView(Context context) {
		super(context);
	}

	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener l) {
		listener = l;
	}

	public void setAdapter(PagedAdapter a) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = a;
		adapter.registerDataSetObserver(observer);
		currentPage = 0;
		showPage();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Private and instant here; greendroid's PagedView lets callers change page and scrolls
	 * between pages smoothly.
	 */
	private void scrollToPage(int page) {
		if (adapter == null || page < 0 || page >= adapter.getCount() || page == currentPage)
			return;
		int old = currentPage;
		currentPage = page;
		showPage();
		if (listener != null)
			listener.onPageChanged(this, old, page);
	}

	private void showPage() {
		View old = pageView;
		removeAllViews();
		pageView = adapter.getCount() > 0 ? adapter.getView(currentPage, old, this) : null;
		if (pageView != null)
			addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			downX = ev.getX();
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > 16;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			if (listener != null)
				listener.onStartTracking(this);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onStopTracking(this);
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > getWidth() / 4f)
				scrollToPage(currentPage + (dx < 0 ? 1 : -1));
			return true;
		}
		return true;
	}
}
