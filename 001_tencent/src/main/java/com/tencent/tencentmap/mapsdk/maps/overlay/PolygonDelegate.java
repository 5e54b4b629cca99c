/*
 * Abstract contract for polygon overlays: addPolygon builds a Polygon from options and the
 * PolygonController that routes its later edits, each other method changes one polygon picked by
 * String key, and clear drops them all.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.List;

abstract class PolygonDelegate {
    abstract Polygon addPolygon(PolygonOptions ops,PolygonController controller);
    abstract void removePolygon(String key);
    abstract void setPolygonStrokeColor(String key,int color);
    abstract void setPolygonPoints(String key,List<LatLng> latLngs);
    abstract void setPolygonFillColor(String key,int color);
    abstract void setPolygonStrokeWidth(String key,float width);
    abstract void setPolygonVisible(String key,boolean visible);
    abstract void setPolygonZIndex(String key,float v);
    abstract void clear();
}
