/*
 * Abstract contract for the map's UI toggles: compass, zoom controls, scale controls and the four
 * gestures each have a setter and a getter, while logo, indoor and logo position are set without
 * getters, and reset takes no argument.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

abstract class UiSettingsDelegate {
    abstract void reset();
    abstract void setCompassEnabled(boolean v);
    abstract void setZoomControlsEnabled(boolean v);
    abstract void setScaleControlsEnabled(boolean v);
    abstract void setRotateGesturesEnabled(boolean v);
    abstract void setTiltGesturesEnabled(boolean v);
    abstract void setScrollGesturesEnabled(boolean v);
    abstract void setZoomGesturesEnabled(boolean v);
    abstract void setLogoEnabled(boolean v);
    abstract void setIndoorEnabled(boolean v);
    abstract boolean isCompassEnabled();
    abstract boolean isZoomControlsEnabled();
    abstract boolean isScaleControlsEnabled();
    abstract boolean isRotateGesturesEnabled();
    abstract boolean isTiltGesturesEnabled();
    abstract boolean isScrollGesturesEnabled();
    abstract boolean isZoomGesturesEnabled();
    abstract void setLogoPosition(int position);
}
