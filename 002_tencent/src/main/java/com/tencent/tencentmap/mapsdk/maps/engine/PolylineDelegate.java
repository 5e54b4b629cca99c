/*
 * Abstract package-private polyline operations. Every operation names its line by a string id,
 * except three: adding, clearing, and setting the click listener. The click listener is one
 * listener for the delegate as a whole, not one per line.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

/**
 * What PolylineController forwards by id: showPolyline takes the line off the map, removePolyline
 * clears its arrows.
 */
public abstract class PolylineDelegate {
    abstract Polyline addPolyline(PolylineOptions opts, PolylineController contr);
    abstract void showPolyline(String strId);
    abstract void setColor(String strId, int iColor);
    /**
     * Takes the colours and an index array together in one call, so a line's colour list and its
     * indexes are set at the same time.
     */
    abstract void setColors(String strId, int[] iColors, int[] indexs);
    abstract void setGeodesic(String strId, boolean boDesic);
    abstract void setPoints(String strId, List<LatLng> listPoints);
    /**
     * Takes a start index and a length for the line named by strId.
     */
    abstract void setIndexRange(String strId, int index, int length);
    abstract void removePolyline(String strId);
    abstract void setVisible(String strId, boolean isVisible);
    abstract void setArrow(String strId, boolean arrow);
    abstract void setWidth(String strId, float fWidth);
    abstract void setZIndex(String strId, float fZIndex);
    abstract void clear();
    abstract void setClickListener(TencentMap.OnPolylineClickListener listener);
    abstract void setTexture(String strId, String name);
}
