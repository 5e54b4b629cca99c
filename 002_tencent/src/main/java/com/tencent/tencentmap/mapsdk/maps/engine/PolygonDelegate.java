/*
 * Abstract package-private polygon operations. Every operation except adding and clearing names
 * its polygon by a string id.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.List;

/**
 * What PolygonController forwards by id.
 */
public abstract class PolygonDelegate {
    /**
     * Builds a polygon from the options for the given controller and returns it.
     */
    abstract Polygon addPolygon(PolygonOptions opts, PolygonController contr);
    abstract void removePolygon(String strId);
    abstract void setFillColor(String strId, int iColor);
    abstract void setPoints(String strId, List<LatLng> listPoints);
    abstract void setStrokeColor(String strId, int iColor);
    abstract void setStrokeWidth(String strId, float fWidth);
    abstract void setVisible(String strId, boolean isVisible);
    abstract void setZIndex(String strId, float fZIndex);
    abstract void clear();
}
