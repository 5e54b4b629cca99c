package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.UiSettings;

/**
 * The UI settings of one map, on its view: the compass and gesture switches are the view's, the
 * scale bar is its ScaleBarRenderer, the logo its LogoOverlay.
 */
public class MapUiSettings extends UiSettingsDelegate implements UiSettings {
    private final OverlayMapView mapView;
    private boolean zoomControls = true;
    private boolean scaleControls = true;

    public MapUiSettings(OverlayMapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void reset() {
        setCompassEnabled(true);
        setZoomControlsEnabled(true);
        setScaleControlsEnabled(true);
        setRotateGesturesEnabled(true);
        setTiltGesturesEnabled(true);
        setScrollGesturesEnabled(true);
        setZoomGesturesEnabled(true);
        setLogoEnabled(true);
        setLogoPosition(0);
    }

    @Override
    public void setCompassEnabled(boolean v) {
        mapView.setCompassEnabled(v);
    }

    /**
     * The map has no zoom buttons to show: the setting is only kept.
     */
    @Override
    public void setZoomControlsEnabled(boolean v) {
        zoomControls = v;
    }

    @Override
    public void setScaleControlsEnabled(boolean v) {
        scaleControls = v;
        mapView.setIndoorVisible(v);
    }

    @Override
    public void setRotateGesturesEnabled(boolean v) {
        mapView.setRotateEnabled(v);
    }

    @Override
    public void setTiltGesturesEnabled(boolean v) {
        mapView.setSkewEnabled(v);
    }

    @Override
    public void setScrollGesturesEnabled(boolean v) {
        mapView.setScrollEnabled(v);
    }

    @Override
    public void setZoomGesturesEnabled(boolean v) {
        mapView.setZoomEnabled(v);
    }

    /**
     * The logo is what the view's overlay switch shows or hides.
     */
    @Override
    public void setLogoEnabled(boolean v) {
        mapView.setOverlayVisible(v);
        mapView.requestRender();
    }

    /**
     * Indoor maps are the native engine's, and it takes no switch for them: nothing to do.
     */
    @Override
    public void setIndoorEnabled(boolean v) {
    }

    @Override
    public boolean isCompassEnabled() {
        return mapView.isCompassEnabled();
    }

    @Override
    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    @Override
    public boolean isScaleControlsEnabled() {
        return scaleControls;
    }

    @Override
    public boolean isRotateGesturesEnabled() {
        return mapView.isRotateEnabled();
    }

    @Override
    public boolean isTiltGesturesEnabled() {
        return mapView.isSkewEnabled();
    }

    @Override
    public boolean isScrollGesturesEnabled() {
        return mapView.isScrollEnabled();
    }

    @Override
    public boolean isZoomGesturesEnabled() {
        return mapView.isZoomEnabled();
    }

    @Override
    public void setLogoPosition(int position) {
        mapView.labelLayer.setAnchor(position);
        mapView.requestRender();
    }
}
