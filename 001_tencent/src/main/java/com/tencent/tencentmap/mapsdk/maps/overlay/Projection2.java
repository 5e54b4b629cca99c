/*
 * Converts between screen points and LatLng, reports the visible region and gives a scale for a
 * latitude; MapWrapper obtains it by casting its MapDelegate.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.VisibleRegion;

public interface Projection2 {
    LatLng fromScreenLocation(Point point);

    Point toScreenLocation(LatLng latLng);

    VisibleRegion getVisibleRegion();

    public double getLatitudeScale(double latitude);
}
