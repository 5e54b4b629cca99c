package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A map's screen projection: screen pixels (y downward) to geographic points and back.
 */
public interface OverlayManager {
    GeoPoint fromScreenLocation(DoublePoint screenPoint);

    DoublePoint toScreenLocation(GeoPoint geoPoint);

    /**
     * Metres on the ground per screen pixel at the given latitude.
     */
    double getLatitudeScale(double latitude);
}
