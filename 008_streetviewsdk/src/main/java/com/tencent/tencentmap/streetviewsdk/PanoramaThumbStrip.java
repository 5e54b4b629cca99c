/*
 * Lays out views from a BaseAdapter in one horizontally scrolling row. The view for adapter
 * position 0 is added once by setAdapter and survives every refresh, while refreshItems rebuilds
 * positions 1 onward and reuses up to ten cached views. Child index in the row equals adapter
 * position, which setSelectedPosition relies on when it adds one to a selection index. Clicks are
 * reported back to the adapter only when it also implements OnItemClickListener.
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

/**
 * 横向滚动的条目列表，首个条目始终保留
 */
public final class PanoramaThumbStrip extends HorizontalScrollView implements View.OnClickListener {
    private LinearLayout container;
    private BaseAdapter adapter;
    private ArrayList<View> itemViews;

    public PanoramaThumbStrip(Context context) {
        super(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container);
        itemViews = new ArrayList<View>();
    }

    /**
     * Holds the child index of the highlighted item, or -1 for none; it is stored already shifted
     * past the fixed first child.
     */
    private int selectedIndex = -1;

    public final void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        View v = adapter.getView(0, null, null);
        if (v == null) return;
        v.setOnClickListener(this);
        container.addView(v);
    }

    public final void refreshItems() {
        if (adapter == null || adapter.getCount() <= 0) return;
        removeExtraViews();
        selectedIndex = -1;
        for (int i = 1; i < adapter.getCount(); i++) {
            View view = null;
            // Passes the cached view for this slot as convertView, so the adapter can rebind it
            // instead of building a new one.
            if (i - 1 < itemViews.size()) view = itemViews.get(i - 1);
            view = adapter.getView(i, view, container);
            if (view == null) continue;
            view.setOnClickListener(this);
            container.addView(view);
            // Caches a view only when it fills the next free slot and fewer than ten are cached.
            // For example, position 11 maps to slot 10, is never cached, and is rebuilt on every
            // refresh.
            if (i - 1 != itemViews.size() || i - 1 >= 10) continue;
            itemViews.add(view);
        }
    }

    public final void refreshItem(int index) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        // Indexes past the current children are ignored, and the adapter rebinds the existing
        // child in place rather than adding a new one.
        if (index < container.getChildCount()) {
            adapter.getView(index, container.getChildAt(index), container);
        }
    }

    public final void setSelectedPosition(int index) {
        if (selectedIndex != -1) {
            this.refreshItem(selectedIndex);
        }
        // A negative index only clears the old highlight; otherwise the child at index+1 is
        // rebound and recorded, so index 0 selects child 1.
        if (index < 0) {
            selectedIndex = -1;
            return;
        }
        this.refreshItem(index + 1);
        selectedIndex = index + 1;

    }

    @Override
    public void onClick(View v) {
        if (!(adapter instanceof AdapterView.OnItemClickListener)) {
            return;
        }
        int index = -1;
        // The clicked view's position in the row is passed as both position and id, with null for
        // the parent and the view.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (v != container.getChildAt(i)) continue;
            index = i;
            break;
        }
        if (index != -1) {
            ((AdapterView.OnItemClickListener) adapter).onItemClick(null, null, index, index);
        }
    }

    public final void removeExtraViews() {
        if (container.getChildCount() == 0)
            return;
        // Removes every child except the first.
        container.removeViews(1, container.getChildCount() - 1);
    }
}
