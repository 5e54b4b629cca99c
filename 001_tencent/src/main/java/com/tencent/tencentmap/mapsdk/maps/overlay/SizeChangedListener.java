/*
 * A single callback that receives a new width and height.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface SizeChangedListener {
    void onSizeChanged(int width, int height);
}
