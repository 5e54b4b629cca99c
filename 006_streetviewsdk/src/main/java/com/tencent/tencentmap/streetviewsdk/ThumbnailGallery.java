/*
 * A horizontal strip of adapter views. Container child 0 is the adapter's view 0, added by
 * setAdapter and kept by clearItems. refresh rebuilds the rest from position 1 onward, reusing up
 * to ten cached views. While getView returns a view for each position, container index equals
 * adapter position, so select shifts its argument by one.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ThumbnailGallery extends HorizontalScrollView implements View.OnClickListener {
    private BaseAdapter adapter;
    private LinearLayout container;
    private int selectedIndex = -1;
    /**
     * Views for adapter positions 1 to 10, in order, offered back to getView as convertView.
     */
    private ArrayList<View> childViews;

    public ThumbnailGallery(Context context) {
        super(context);
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.HORIZONTAL);
        this.container.setGravity(16);
        addView(this.container);
        this.childViews = new ArrayList<>();
    }

    public final void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        View item = this.adapter.getView(0, null, null);
        if (item != null) {
            item.setOnClickListener(this);
            this.container.addView(item);
        }
    }

    public final void refresh() {
        if (this.adapter != null && this.adapter.getCount() > 0) {
            clearItems();
            this.selectedIndex = -1;
            // Trace for a count of 4: positions 1, 2 and 3 are built, each reusing childViews
            // entry i-1 if present. A new view is cached only when it extends the list in order
            // and the list holds fewer than 10.
            for (int i = 1; i < this.adapter.getCount(); i++) {
                View reusedView = null;
                if (i - 1 < this.childViews.size()) {
                    reusedView = this.childViews.get(i - 1);
                }
                View item = this.adapter.getView(i, reusedView, this.container);
                if (item != null) {
                    item.setOnClickListener(this);
                    this.container.addView(item);
                    if (i - 1 == this.childViews.size() && i - 1 < 10) {
                        this.childViews.add(item);
                    }
                }
            }
        }
    }

    public final void refreshItem(int index) {
        if (this.adapter != null && this.adapter.getCount() > 0 && index < this.container.getChildCount()) {
            // Rebinds the existing child in place; the view getView returns is not added.
            this.adapter.getView(index, this.container.getChildAt(index), this.container);
        }
    }

    /**
     * Example: select(2) rebinds the old selection, then container child 3, and stores 3. A
     * negative index only rebinds the old selection and clears it.
     */
    public final void select(int index) {
        if (this.selectedIndex != -1) {
            refreshItem(this.selectedIndex);
        }
        if (index < 0) {
            this.selectedIndex = -1;
            return;
        }
        refreshItem(index + 1);
        this.selectedIndex = index + 1;
    }

    @Override
    public final void onClick(View v) {
        if ((this.adapter instanceof AdapterView.OnItemClickListener)) {
            int index = -1;
            for (int i = 0; i < this.container.getChildCount(); i++) {
                if (v == this.container.getChildAt(i)) {
                    index = i;
                    break;
                }
            }
            // Position and id are both the container index, with null parent and view.
            if (index != -1) {
                ((AdapterView.OnItemClickListener) this.adapter).onItemClick(null, null, index, index);
            }
        }
    }

    public final void clearItems() {
        if (this.container.getChildCount() != 0) {
            // Removes everything after the fixed child 0; with only that child the count is 0 and
            // nothing is removed.
            this.container.removeViews(1, this.container.getChildCount() - 1);
        }
    }

    public final boolean hasItems() {
        return this.container != null && this.container.getChildCount() > 1;
    }
}
