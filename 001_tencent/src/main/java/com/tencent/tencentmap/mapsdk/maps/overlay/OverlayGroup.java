/*
 * Holds a list of overlays and acts as one overlay itself. Drawing is split into two passes:
 * drawPolylines draws only PolylineOverlay items and draw draws every other item. Each pass draws
 * the selected item last so it sits above the rest. hitTest walks the items starting just after
 * the last hit and reports the first match to the listener with the owner and index. The draw
 * loops read size and items through synchronized methods on the same monitor, so other
 * synchronized calls on the group cannot run in the middle of a pass.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;

public abstract class OverlayGroup<T extends OverlayOwner<E>, E extends Overlay>
		implements Overlay {

	private T owner;
	private ArrayList<E> items;
	private OnSelectListener<E> listener;
	private int lastHitIndex = -1;
	private int selectedIndex = -1;

	public synchronized void drawPolylines(LineRenderer canvas,
			OverlayManager projection) {
		// The selected index is skipped in the loop and drawn afterwards. An index of -1 or one
		// past the end skips nothing, and getSelectedItem then returns null.
		int index = getSelectedIndex();
		int size = size();
		Overlay item;
		for (int i = 0; i < size; i++) {
			if (index == i) {
				continue;
			}
			item = getItem(i);
			if (item == null) {
				continue;
			}
			if(item instanceof PolylineOverlay){
				item.draw(canvas, projection);
			}
		}
		item = getSelectedItem();
		if (item != null) {
			if(item instanceof PolylineOverlay){
				item.draw(canvas, projection);
			}
		}
	}
	
	@Override
	public synchronized void draw(LineRenderer canvas, OverlayManager projection) {
		int index = getSelectedIndex();
		int size = size();
		Overlay item;
		for (int i = 0; i < size; i++) {
			if (index == i) {
				continue;
			}
			item = getItem(i);
			if (item == null) {
				continue;
			}
			if(!(item instanceof PolylineOverlay)){
				item.draw(canvas, projection);
			}
		}
		item = getSelectedItem();
		if (item != null) {
			if(!(item instanceof PolylineOverlay)){
				item.draw(canvas, projection);
			}
		}
	}

	@Override
	public synchronized boolean hitTest(OverlayManager projection, float x,
			float y) {
		if (items == null) {
			return false;
		}
		int size = items.size();
		int i, index;
		E item;
		for (i = 0; i < size; i++) {
			// Starting one past lastHitIndex makes repeated taps on stacked items rotate through
			// them. With 3 items and lastHitIndex 1 the order is 2, 0, 1, and the initial -1
			// starts at 0.
			index = (i + lastHitIndex + 1) % size;
			item = items.get(index);
			if (item.hitTest(projection, x, y)) {
				lastHitIndex = index;
				if (listener != null) {
					listener.onSelected(owner, item, index);
				}
				return true;
			}
		}
		return false;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public synchronized E getSelectedItem() {
		if (items == null || selectedIndex < 0 || items.size() <= selectedIndex) {
			return null;
		}
		return items.get(selectedIndex);
	}

	public synchronized int size() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	public synchronized E getItem(int index) {
		if (items == null || index < 0 || items.size() <= index) {
			return null;
		}
		return items.get(index);
	}

	public static interface OnSelectListener<T extends Overlay> {
		void onSelected(OverlayOwner<T> owner, T overlay, int index);
	}
}
