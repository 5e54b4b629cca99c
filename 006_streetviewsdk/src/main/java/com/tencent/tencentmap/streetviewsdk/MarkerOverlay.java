/*
 * A marker list built on ItemizedOverlay. Adding, removing or clearing markers goes through the
 * inherited list operations, and each is followed by reDrawItem so the overlay repaints.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

public class MarkerOverlay extends ItemizedOverlay {
    public void addMarker(Marker marker) {
        add(marker);
        reDrawItem();
    }

    public void removeMarker(Marker marker) {
        remove(marker);
        reDrawItem();
    }

    public void removeAll() {
        clear();
        reDrawItem();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public ItemModel getItem(int index) {
        return null;
    }

    /**
     * The index is a position in mItemList, and the tap coordinates go to that item's onClick.
     */
    @Override
    public void onTap(int index, float x, float y) {
        this.mItemList.get(index).onClick(x, y);
    }
}
