/*
 * Shows a BaseAdapter's views in one horizontal, vertically centred row. Adapter position 0 is a
 * fixed head view added once by setAdapter; populate rebuilds positions 1 to count-1 after it,
 * reusing up to ten cached views. refreshChild and setSelectedItem re-bind single children in
 * place. Clicks are passed to the adapter when it also implements AdapterView.OnItemClickListener.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class AdapterScrollView extends HorizontalScrollView implements
		View.OnClickListener {

	private LinearLayout container;
	/**
	 * Cache of item views for positions 1 to 10, stored at index position-1 and handed back to
	 * getView as the convertView on later populate calls.
	 */
	private ArrayList<View> recycledViews;
	private BaseAdapter adapter;
	/**
	 * Container index of the selected child (item index plus one), or -1 when nothing is selected.
	 */
	private int selectedIndex = -1;

	public AdapterScrollView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		addView(container);
		recycledViews = new ArrayList<View>();
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
		// Position 0 is built with a null parent and is never removed by removeChildren, so it
		// stays in front of every repopulated row.
		View extraView = adapter.getView(0, null, null);
		if (extraView == null) {
			return;
		}
		extraView.setOnClickListener(this);
		container.addView(extraView);
	}

	public void populate() {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}

		removeChildren();
		// The rebuilt row has no selection until setSelectedItem is called again.
		selectedIndex = -1;
		for (int i = 1; i < adapter.getCount(); i++) {
			View recycledView = null;
			if ((i - 1) < recycledViews.size()) {
				recycledView = recycledViews.get(i - 1);
			}

			View child = adapter.getView(i, recycledView, container);
			if (child != null) {
				child.setOnClickListener(this);
				container.addView(child);
				// A view is cached only when it extends the cache in order, and only for indices 0
				// to 9. For example, a first populate with 13 items caches the views for positions
				// 1 to 10.
				if (((i - 1) == recycledViews.size()) && (i - 1) < 10) {
					recycledViews.add(child);
				}
			}
		}
	}

	/**
	 * adapterIndex is a container index. The existing child is passed as convertView and the
	 * returned view is discarded, so the adapter must update that view itself.
	 */
	public void refreshChild(int adapterIndex) {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		if (adapterIndex < container.getChildCount()) { 
			adapter.getView(adapterIndex, container.getChildAt(adapterIndex), container);
		}
		return;
	}
	
	/**
	 * Re-binds the old selection before the new one, so the adapter can redraw both. A negative
	 * index only clears the selection.
	 */
	public void setSelectedItem(int adapterIndex) {
		if (selectedIndex != -1) {
			refreshChild(selectedIndex);
		}
		if (adapterIndex <= -1) {
			selectedIndex = -1;
			return;
		}
		// child 0 is the fixed first view, so items are shifted by one
		refreshChild(adapterIndex + 1);
		selectedIndex = adapterIndex + 1;
	}

	@Override
	public void onClick(View v) {
		if (!(adapter instanceof AdapterView.OnItemClickListener)) {
			return;
		}
		// The reported position is the child's container index, so the head view reports 0. Item k
		// reports k as long as no getView call returned null.
		int itemIndex = -1;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (v == container.getChildAt(i)) {
				itemIndex = i;
				break;
			}
		}
		if (itemIndex != -1) {
			((AdapterView.OnItemClickListener) adapter).onItemClick(null, null, itemIndex, itemIndex);
		}
	}

	public void removeChildren() {
		if (container.getChildCount() == 0) {
			return;
		}

		// Removes every child except index 0, the head view.
		container.removeViews(1, container.getChildCount() - 1);
	}

	public boolean hasChildren() {
		// True only when at least one item follows the head view.
		return (container != null && container.getChildCount() > 1);
	}
}
