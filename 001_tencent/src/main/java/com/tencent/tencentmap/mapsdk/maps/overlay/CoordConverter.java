package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

/**
 * Points as the engine takes them: world pixels at level 20, y growing northward.
 */
public final class CoordConverter {
    private CoordConverter() {
    }

    public static Point toScreenPoint(GeoPoint geoPoint) {
        DoublePoint world = MapMath.toWorldPixel(geoPoint);
        return new Point((int) Math.round(world.x), (int) Math.round(world.y));
    }

    public static GeoPoint toGeoPoint(int x, int y) {
        return MapMath.fromWorldPixel(x, y);
    }
}
