package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Which gestures may move the map; every gesture is allowed, and a double tap zooms at the
 * tapped point, unless a subclass says otherwise.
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

    public boolean isTapEnabled() {
        return true;
    }

    /**
     * False: a double tap zooms in at the tapped point rather than at the centre.
     */
    public boolean isZoomAtCenter() {
        return false;
    }

    /**
     * True takes the map's gesture handling off the view altogether.
     */
    public boolean isDisabled() {
        return false;
    }
}
