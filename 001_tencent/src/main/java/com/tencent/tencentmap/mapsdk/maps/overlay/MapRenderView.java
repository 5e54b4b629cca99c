package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The view a map draws into: it redraws on request and reports the gestures on it.
 */
public interface MapRenderView {
    void refresh();

    void addListener(GestureDetectorListener listener);

    void removeListener(GestureDetectorListener listener);
}
