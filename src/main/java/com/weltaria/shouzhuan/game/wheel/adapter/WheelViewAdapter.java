package com.weltaria.shouzhuan.game.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel item adapter interface.
 */
public interface WheelViewAdapter {
	/**
	 * Gets the items count
	 * @return the items count
	 */
	int getItemsCount();
	
	/**
	 * Gets view for specified item
	 * @param index item index
	 * @param cachedView cached view (null if not cached). It is recommended to reuse
	 * this view to avoid time consuming inflating
	 * @param parent parent View for inflating
	 * @return the item view
	 */
	View getItem(int index, View cachedView, ViewGroup parent);
	
	/**
	 * Gets the empty item view
	 * @param cachedView cached view (null if not cached). It is recommended to reuse
	 * this view to avoid time consuming inflating
	 * @param parent parent View for inflating
	 * @return the empty view
	 */
	View getEmptyItem(View cachedView, ViewGroup parent);
	
	/**
	 * Register observer for data set changes
     * The purpose is to notify wheel-view when it should to update custom values like items count, etc.
	 * @param observer the data set observer to register
	 */
	void registerDataSetObserver(DataSetObserver observer);
	
	/**
	 * Unregister observer
	 * @param observer the data set observer to unregister
	 */
	void unregisterDataSetObserver(DataSetObserver observer);
    
}
