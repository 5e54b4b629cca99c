/*
 * Shows adapter views in one horizontally scrolling row. Child 0 is a fixed item taken from
 * adapter position 0 by setAdapter, and children 1 onward are rebuilt by populateItems from the
 * remaining positions. Adapter positions and container child indexes are the same numbers, so
 * refreshItem and onClick pass child indexes straight to the adapter. Clicks reach the adapter
 * only when it also implements AdapterView.OnItemClickListener.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SceneStripView extends HorizontalScrollView implements View.OnClickListener {
	
	private LinearLayout itemContainer;
	private BaseAdapter adapter;
	/**
	 * Up to 10 item views kept for reuse; entry k always serves adapter position k+1.
	 */
	private ArrayList<View> itemViews;
	/**
	 * Child index of the selected item, counting the fixed child 0; -1 when none is selected.
	 */
	private int selectedIndex = -1;
	
	public SceneStripView(Context context) {
		super(context);
		initLayout(context);
	}
	public SceneStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initLayout(context);
	}
	
	private void initLayout(Context context){
		this.itemContainer = new LinearLayout(context);
		this.itemContainer.setOrientation(LinearLayout.HORIZONTAL);
		this.itemContainer.setGravity(Gravity.CENTER_VERTICAL);
		addView(this.itemContainer);
		this.itemViews = new ArrayList<View>();
	}
	
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
		View exit =adapter.getView(0, null, null);
		if(exit == null){
			return;
		}
		exit.setOnClickListener(this);
		this.itemContainer.addView(exit);
	}
	public void populateItems(){
		if(this.adapter == null || this.adapter.getCount() <= 0){
			return;
		}
		clearItems();
		selectedIndex = -1; // no item selected
		for(int i = 1; i < this.adapter.getCount(); i++){  // skip the exit view
			View view = null;
			// With a count of 4, positions 1 to 3 reuse cached entries 0 to 2 when present;
			// positions past the cache get a fresh view on every call.
			if(i-1 < itemViews.size()){
				view = itemViews.get(i-1);
			}
			view = this.adapter.getView(i, view, this.itemContainer);
			if(view != null){
				view.setOnClickListener(this);
				this.itemContainer.addView(view);
				// Only a view for the next free slot is cached, which keeps entry k tied to
				// position k+1.
				if(i-1 == itemViews.size() && i-1 < 10){
					itemViews.add(view);
				}
			}
		}
	}
	
	public void refreshItem(int position){
		if(this.adapter == null || this.adapter.getCount() <= 0){
			return;
		}
		// Rebinds the child in place; the returned view is not added, so only an adapter that
		// fills the view it is given changes anything.
		if(position < this.itemContainer.getChildCount()){
			this.adapter.getView(position, this.itemContainer.getChildAt(position), this.itemContainer);
		}
	}
	
	public void selectItem(int position) {
		if(selectedIndex != -1) {
			refreshItem(selectedIndex);
		}
		if(position <= -1) {
			selectedIndex = -1;
		}else {
			// Converts an item index to a child index by skipping the fixed child: item 0 becomes
			// child 1. The old child was refreshed first so it can drop its focus styling.
			refreshItem(position + 1);
			selectedIndex = position + 1;
		}
	}
			
	public void onClick(View v){
		if(!(this.adapter instanceof AdapterView.OnItemClickListener)){
			return;
		}
		int index = -1;
		for(int i = 0; i < this.itemContainer.getChildCount(); i++){
			if(v == this.itemContainer.getChildAt(i)){
				index = i;
				break;
			}
		}
		// The child index is passed as both position and id, with null parent and view.
		if(index != -1){
			((AdapterView.OnItemClickListener)this.adapter).onItemClick(null, null, index, index);
		}
	}

	public void clearItems() {
		if(this.itemContainer.getChildCount() == 0){
			return;
		}
		// Keeps child 0, so the fixed item survives every repopulate.
		this.itemContainer.removeViews(1, this.itemContainer.getChildCount() - 1);
	}
}
