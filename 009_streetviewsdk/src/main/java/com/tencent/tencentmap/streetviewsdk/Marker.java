/*
 * A map item at a latitude and longitude, drawn with a bitmap icon. Its adapter hands that icon
 * and a unique id to the overlay, reading both from the Marker at the time of each call, so a
 * change made by updateIcon() is seen on the next redraw.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

public class Marker extends ItemModel {
    private static final AtomicLong UID_SEQ = new AtomicLong();
    String uid = "";
    Bitmap icon;

    class MyAdapter implements IItemMarkerAdapter {

        @Override
        public int getMarkerWidth() {
            return icon.getWidth();
        }

        @Override
        public int getMarkerHeight() {
            return icon.getHeight();
        }

        @Override
        public Bitmap getMarker(int arg0) {
            return icon;
        }

        @Override
        public void onGetMarker(boolean arg0) {

        }

        @Override
        public String getMarkerUID() {
            return uid;
        }

    }

    public Marker(double lat, double lng) {
        // Coordinates are stored as truncated integer microdegrees, so 39.9087 becomes 39908700.
        super((int) (lat * 1e6), (int) (lng * 1e6));
        icon = AssetImageLoader.getInstance().decodeAsset("marker_big.png");
        setAdapter();
    }

    public Marker(double lat, double lng, Bitmap icon) {
        super((int) (lat * 1e6), (int) (lng * 1e6));
        this.icon = icon;
        setAdapter();
    }

    /**
     * The uid is the current time in milliseconds plus a sequence number, so no two markers share
     * one.
     */
    private void setAdapter() {
        uid = System.currentTimeMillis() + "-" + UID_SEQ.incrementAndGet();
        setAdapter(new MyAdapter());
    }

    /**
     * Full size under 100 units, hidden beyond 5000, and 0.1 + 90/distance in between. That gives
     * 1.0 at 100, 0.19 at 1000 and 0.118 at 5000.
     */
    @Override
    public float onGetItemScale(double distance, float unrealScale) {
        float scale = 1.0f;
        Logger.log("scale:" + distance);
        if (distance < 100) {
            return scale;
        } else if (distance > 5000) {
            return SCALE_INVISIBLE;
        }
        scale = (float) (0.1 + 90.0 / distance);
        return scale;
    }

    public void updateIcon(Bitmap icon) {
        this.icon = icon;
        refresh();
        // A fresh uid is issued so that the adapter reports a different id for the new icon before
        // reDrawItem() runs.
        uid = System.currentTimeMillis() + "-" + UID_SEQ.incrementAndGet();
        reDrawItem();
    }
}
