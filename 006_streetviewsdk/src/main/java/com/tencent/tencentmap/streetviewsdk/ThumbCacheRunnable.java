/*
 * Stores a weak reference to a thumbnail bitmap in the cache's map under its key, then has the
 * gallery rebind the item at position. Once nothing else holds the bitmap, the map entry can lose
 * it.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

final class ThumbCacheRunnable implements Runnable {
    private AppContext.ThumbCache cache;
    private Bitmap bitmap;
    private String key;
    private int position;

    ThumbCacheRunnable(AppContext.ThumbCache cache, Bitmap bitmap, String key, int position) {
        this.cache = cache;
        this.bitmap = bitmap;
        this.key = key;
        this.position = position;
    }

    @Override
    public final void run() {
        WeakReference<Bitmap> ref = new WeakReference<>(this.bitmap);
        this.cache.map.put(this.key, ref);
        this.cache.appContext.mGallery.refreshItem(position);
    }
}
