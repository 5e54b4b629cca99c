package com.tencent.tencentmap.mapsdk.maps;

/**
 * The map's controls and gesture switches, from {@link TencentMap#getUiSettings()}. All are on
 * until switched off.
 */
public interface UiSettings {
    /**
     * Everything back on, the logo in its first corner.
     */
    void reset();

    /**
     * The compass, shown while the map is turned or tilted; a tap on it turns the map north.
     */
    void setCompassEnabled(boolean enabled);

    void setZoomControlsEnabled(boolean enabled);

    /**
     * The scale bar.
     */
    void setScaleControlsEnabled(boolean enabled);

    void setRotateGesturesEnabled(boolean enabled);

    void setTiltGesturesEnabled(boolean enabled);

    void setScrollGesturesEnabled(boolean enabled);

    void setZoomGesturesEnabled(boolean enabled);

    void setLogoEnabled(boolean enabled);

    void setIndoorEnabled(boolean enabled);

    boolean isCompassEnabled();

    boolean isZoomControlsEnabled();

    boolean isScaleControlsEnabled();

    boolean isRotateGesturesEnabled();

    boolean isTiltGesturesEnabled();

    boolean isScrollGesturesEnabled();

    boolean isZoomGesturesEnabled();

    /**
     * The logo's corner: 0 bottom left, 1 bottom right, 2 top right, 3 top left.
     */
    void setLogoPosition(int position);
}
