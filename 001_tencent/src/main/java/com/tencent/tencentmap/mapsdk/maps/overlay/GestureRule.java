package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Which gestures may move the map; every gesture is allowed unless a subclass says otherwise.
 */
public class GestureRule {
    public boolean isZoomEnabled() {
        return true;
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public boolean isRotateEnabled() {
        return true;
    }

    public boolean isSkewEnabled() {
        return true;
    }

    public boolean isDoubleTapZoomEnabled() {
        return true;
    }

    public boolean isTwoFingerTapZoomEnabled() {
        return true;
    }

    public boolean isFlingEnabled() {
        return true;
    }

    public boolean isDragEnabled() {
        return true;
    }
}
