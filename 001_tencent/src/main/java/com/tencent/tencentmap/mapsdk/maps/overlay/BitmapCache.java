package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bitmaps the engine asked for, by file name, shared by all maps.
 */
public final class BitmapCache {
    private static final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();

    private BitmapCache() {
    }

    public static boolean contains(String name) {
        return bitmaps.containsKey(name);
    }

    public static Bitmap get(String name) {
        return bitmaps.get(name);
    }
}
