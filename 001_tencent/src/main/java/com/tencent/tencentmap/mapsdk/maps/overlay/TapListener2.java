package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Handles taps on the overlays of one class; returns true when it took the tap.
 */
public interface TapListener2 {
    boolean onTap(Overlay2 overlay, boolean fromGesture, GeoPoint position);
}
