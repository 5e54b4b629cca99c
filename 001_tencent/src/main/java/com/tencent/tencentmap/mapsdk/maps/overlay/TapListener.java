package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Told of a tap on something the engine draws, such as a point of interest.
 */
public interface TapListener {
    void onTap(TapEvent event);
}
