/*
 * Abstract contract for circle overlays: addCircle builds a Circle from its options and the
 * controller that routes later edits, each other method changes one existing circle picked by its
 * String key, and clear drops them all.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.engine.CircleController;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

abstract class CircleDelegate {
    abstract Circle addCircle(CircleOptions ops,CircleController proxy);
    abstract void removeCircle(String key);
    abstract void setCircleCenter(String key,LatLng latLng);
    abstract void setCircleStrokeColor(String key,int color);
    abstract void setCircleRadius(String key,double v);
    abstract void setCircleFillColor(String key,int color);
    abstract void setCircleStrokeWidth(String key,float width);
    abstract void setCircleVisible(String key,boolean visible);
    abstract void setCircleZIndex(String key,float zorder);
    abstract void clear();
}
