/*
 * A map item placed at a latitude and longitude and drawn with one bitmap. An adapter reports the
 * icon's size, the same icon for every state, and the current uid. The item's on-screen scale
 * depends on distance, and updateIcon swaps the bitmap and asks for a redraw.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

public class Marker extends ItemModel {
    /**
     * A counter shared by all markers, so two uids made in the same millisecond still differ.
     */
    private static final AtomicLong UID_SEQ = new AtomicLong();
    String uid = "";
    Bitmap icon;

    public Marker(double lat, double lnt) {
        // Degrees become integer millionths, truncated toward zero; for example, 22.5 gives
        // 22500000.
        super((int) (1000000.0d * lat), (int) (1000000.0d * lnt));
        this.icon = AssetBitmapLoader.getInstance().loadBitmap("marker_big.png");
        setAdapter();
    }

    public Marker(double lat, double lnt, Bitmap marker) {
        super((int) (1000000.0d * lat), (int) (1000000.0d * lnt));
        this.icon = marker;
        setAdapter();
    }

    private void setAdapter() {
        // The uid is the current time in milliseconds plus a sequence number, renewed in updateIcon
        // so a new icon gets a new uid.
        this.uid = String.valueOf(System.currentTimeMillis()) + "-" + UID_SEQ.incrementAndGet();
        setAdapter(new IItemMarkerAdapter() {
            @Override
            public final int getMarkerWidth() {
                return Marker.this.icon.getWidth();
            }

            @Override
            public final int getMarkerHeight() {
                return Marker.this.icon.getHeight();
            }

            @Override
            public final Bitmap getMarker(int state) {
                return Marker.this.icon;
            }

            @Override
            public final void onGetMarker(boolean hasMarker) {
            }

            @Override
            public final String getMarkerUID() {
                return Marker.this.uid;
            }
        });
    }

    /**
     * Below a distance of 100 the item keeps full size, and above 5000 it is hidden. In between,
     * the scale is 90/dist + 0.1: 100 gives 1.0, 900 gives 0.2 and 5000 gives 0.118, so the curve
     * meets full size at 100.
     */
    @Override
    public float onGetItemScale(double dist, float aspectScale) {
        new StringBuilder("scale:").append(dist);
        if (dist < 100.0d) {
            return 1.0f;
        }
        if (dist > 5000.0d) {
            return ItemModel.SCALE_INVISIBLE;
        }
        return (float) (90.0d / dist + 0.1d);
    }

    /**
     * The icon is replaced before refresh, and the uid is renewed before reDrawItem, so the redraw
     * sees both the new bitmap and its new uid.
     */
    public void updateIcon(Bitmap icon) {
        this.icon = icon;
        refresh();
        this.uid = String.valueOf(System.currentTimeMillis()) + "-" + UID_SEQ.incrementAndGet();
        reDrawItem();
    }
}
