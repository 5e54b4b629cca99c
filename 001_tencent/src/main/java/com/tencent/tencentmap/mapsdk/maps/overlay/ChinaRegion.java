package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Rect;

/**
 * Whether the last point given lies in the China box (CityBounds 1), where the map's own data is.
 * Switched on (the default: the map is China's alone) every point counts as in China; the world
 * tile overlay switches it off, and the box then tells China from the rest of the world.
 */
public final class ChinaRegion {
    private static volatile boolean enabled = true;
    private static volatile double longitude;
    private static volatile double latitude;

    private ChinaRegion() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setPoint(double lon, double lat) {
        longitude = lon;
        latitude = lat;
    }

    public static boolean isInChina() {
        Rect box = CityBounds.getCityBounds(1);
        return enabled || box.contains((int) (longitude * 1e6), (int) (latitude * 1e6));
    }
}
