package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Rect;

/**
 * What the parts of one map reach each other by: its camera, view, state, elements, engine and
 * projection.
 */
public interface MapContext {
    MapController2 getController();

    MapRenderView getMapView();

    MapState getMapState();

    ElementManager getElementManager();

    MapEngine getRenderer();

    MapEngine getEngine();

    OverlayManager getProjection();

    Rect getScreenRect();
}
