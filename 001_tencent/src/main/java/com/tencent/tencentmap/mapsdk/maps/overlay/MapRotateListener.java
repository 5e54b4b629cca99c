/*
 * Callback that receives the angle each time the map rotates.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface MapRotateListener {
    void onMapRotate(double angle);
}
