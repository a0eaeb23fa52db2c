/*
 * ListView with a pull-down refresh header and a load-more footer, both added once in the
 * constructors. onTouchEvent grows the header while the first row is visible and arms the footer
 * while the last row is visible. The release then decides whether startRefresh or startLoadMore
 * runs. Each calls the listener once and stays busy until the owner calls stopRefresh or
 * stopLoadMore. Pull load stays off until setPullLoadEnable(true).
 */
package com.weltaria.common.controls;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.R;

/**
 * @Description: 下拉刷新、上拉（或点底部）加载更多的列表
 */
public class XListView extends ListView {
	/**
	 * Finger travel is divided by this value, so the header grows more slowly than the drag.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Header height in px that must be exceeded for a release to start a refresh.
	 */
	private static final int PULL_DELTA = 50;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private View headerProgress;
	private View footerContent;
	private TextView footerHint;
	private View footerProgress;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;
	private boolean enablePullLoad = false;
	private boolean pullLoading = false;
	private float lastY = -1;
	/**
	 * Header height built up during the current drag; reset on every press and release.
	 */
	private int headerHeight = 0;
	/**
	 * Set while the last row is visible and the finger moves up; loading starts only on ACTION_UP.
	 */
	private boolean footerReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// The header and footer are not selectable, and the header starts collapsed.
		addHeaderView(header, null, false);
		setHeaderVisibleHeight(0);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// startLoadMore ignores the click while a load is running or when pull load is
				// off.
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Changing the setting also clears a load in progress and resets the footer to its normal
		// hint.
		pullLoading = false;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public boolean isEnablePullRefresh() {
		return enablePullRefresh;
	}

	public boolean isPullRefreshing() {
		return pullRefreshing;
	}

	public boolean isEnablePullLoad() {
		return enablePullLoad;
	}

	public boolean isPullLoading() {
		return pullLoading;
	}

	/** 进入刷新状态并回调 onRefresh */
	public void startRefresh() {
		if (!enablePullRefresh || pullRefreshing)
			return;
		pullRefreshing = true;
		// A pull release keeps the dragged height; a call from code with no drag uses 60 px.
		setHeaderVisibleHeight(headerHeight > 0 ? headerHeight : 60);
		headerHint.setText(R.string.xlistview_header_hint_loading);
		headerProgress.setVisibility(View.VISIBLE);
		if (listener != null)
			listener.onRefresh();
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			// The time is written only when a refresh was running, but the header always
			// collapses.
			headerTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		}
		headerProgress.setVisibility(View.GONE);
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderVisibleHeight(0);
	}

	/** 进入加载状态并回调 onLoadMore */
	public void startLoadMore() {
		if (!enablePullLoad || pullLoading)
			return;
		pullLoading = true;
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText(R.string.xlistview_header_hint_loading);
		if (listener != null)
			listener.onLoadMore();
	}

	public void stopLoadMore() {
		pullLoading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void resetFooterHeight() {
		footerContent.setPadding(0, 0, 0, 0);
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			headerHeight = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Dragging down at the top grows the header by dy / 1.8, and once the header is open,
			// upward moves shrink it again. E.g. 108 px of drag gives 60 px, more than 50, so the
			// hint shows ready.
			if (getFirstVisiblePosition() == 0 && enablePullRefresh && !pullRefreshing && (dy > 0 || headerHeight > 0)) {
				headerHeight += (int) (dy / OFFSET_RADIO);
				setHeaderVisibleHeight(headerHeight);
				headerHint.setText(headerHeight > PULL_DELTA ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
			} else if (getLastVisiblePosition() == getCount() - 1 && enablePullLoad && !pullLoading && dy < 0) {
				footerReady = true;
				footerHint.setText(R.string.xlistview_footer_hint_ready);
			}
			break;
		default:
			// Every other action, including UP and CANCEL, ends the gesture. A header over 50 px
			// starts a refresh; otherwise the header collapses, unless a refresh is already
			// showing.
			if (!pullRefreshing && headerHeight > PULL_DELTA)
				startRefresh();
			else if (!pullRefreshing)
				setHeaderVisibleHeight(0);
			// CANCEL clears footerReady without loading.
			if (footerReady && ev.getAction() == MotionEvent.ACTION_UP)
				startLoadMore();
			footerReady = false;
			headerHeight = 0;
			lastY = -1;
			break;
		}
		// The event is always passed on, so the list still scrolls.
		return super.onTouchEvent(ev);
	}
}
