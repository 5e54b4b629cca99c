/*
 * Abstract contract for polyline overlays, each picked by the String key it gets at creation:
 * colours, points, geodesic and arrow flags, width, z-index and dashes are set per line, while one
 * click listener and clear cover all lines.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

abstract class PolylineDelegate {
    abstract Polyline addPolyline(PolylineOptions ops, PolylineController proxy);
    abstract void removePolyline(String key);
    abstract void setPolylineColor(String key, int color);
    abstract void setPolylineColors(String key, int[] colors, int[] startIndexes);
    abstract void setPolylineVisible(String key, boolean visible);
    abstract void setPolylinePoints(String key, List<LatLng> points);
    abstract void setPolylineGeodesic(String key, boolean geodesic);
    abstract void setPolylineArrow(String key, boolean arrow);
    abstract void setPolylineWidth(String key, float width);
    abstract void setPolylineZIndex(String key, float zIndex);
    abstract void setPolylineDashes(String key, int solidLen, int gapLen);
    abstract void resetPolylineStyle(String key);
    abstract void clear();
    /**
     * MapWrapper sets its click listener on PolylineController, not on this delegate directly.
     */
    abstract void setOnPolylineClickListener(TencentMap.OnPolylineClickListener listener);
}
