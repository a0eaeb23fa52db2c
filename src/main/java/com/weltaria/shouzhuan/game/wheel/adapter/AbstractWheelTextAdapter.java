/*
 * Adapts text to wheel rows: subclasses supply getItemText, and getItem inflates itemResourceId or
 * reuses a passed view, takes the view itemTextResourceId names, or the row itself when that id is
 * 0, and sets the text when it is a TextView.
 */
package com.weltaria.shouzhuan.game.wheel.adapter;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文字滚轮项的适配器：加载项布局，把 getItemText 的文字放进文字视图（itemTextResource 为 0 时用项布局本身）
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	protected Context context;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	public View getItem(int index, View cachedView, ViewGroup parent) {
		// An index outside 0..getItemsCount()-1 yields null instead of a row, so callers normalise
		// indexes first, as WheelView.onDraw does.
		if (index < 0 || index >= getItemsCount())
			return null;
		View view = cachedView != null ? cachedView : LayoutInflater.from(context).inflate(itemResourceId, parent, false);
		View text = itemTextResourceId != 0 ? view.findViewById(itemTextResourceId) : view;
		// A missing text view, or one that isn't a TextView, leaves the row unchanged without
		// error.
		if (text instanceof TextView)
			((TextView) text).setText(getItemText(index));
		return view;
	}

	/**
	 * Returns the passed view as is, so with no cached view there is no empty row.
	 */
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		return cachedView;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
