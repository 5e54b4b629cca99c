package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

/**
 * One map tile by column, row and zoom, with its image once it is fetched.
 */
public class TileImage {
    private final int x;
    private final int y;
    private final int zoom;
    private volatile Bitmap bitmap;

    public TileImage(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
