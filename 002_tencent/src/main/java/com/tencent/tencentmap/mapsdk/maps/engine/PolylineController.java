/*
 * Forwards polyline operations to a PolylineDelegate, keyed by the overlay id string that
 * addPolyline's Polyline carries. addPolyline hands this controller to the delegate so the new
 * Polyline can send later changes back here. release drops the delegate, after which every call
 * returns at once and addPolyline returns null. The delegate itself is not released here.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

public final class PolylineController {
    /**
     * Set by the constructor and cleared only by release.
     */
    private PolylineDelegate delegate = null;

    public PolylineController(PolylineDelegate delegate) {
        this.delegate = delegate;
    }

    public void release() {
        if (delegate != null) {
            this.delegate = null;
        }
    }

    /**
     * Returns null after release and also when the delegate fails to add the overlay.
     */
    public final Polyline addPolyline(PolylineOptions polylineoptions) {
        if (delegate == null) return null;
        return delegate.addPolyline(polylineoptions, this);
    }

    public final void showPolyline(String strId) {
        if (delegate == null) return;
        delegate.showPolyline(strId);
    }

    public final void setColor(String strId, int iColor) {
        if (delegate == null) return;
        delegate.setColor(strId, iColor);
    }

    public final void setColors(String strId, int[] iColor, int[] indexs) {
        if (delegate == null) return;
        delegate.setColors(strId, iColor, indexs);
    }


    public final void setGeodesic(String strId, boolean boDesic) {
        if (delegate == null) return;
        delegate.setGeodesic(strId, boDesic);
    }


    public final void setPoints(String strId, List<LatLng> listPoints) {
        if (delegate == null) return;
        delegate.setPoints(strId, listPoints);
    }


    public final void setIndexRange(String strId, int index, int length) {
        if (delegate == null) return;
        delegate.setIndexRange(strId, index, length);
    }



    public final void removePolyline(String strId) {
        if (delegate == null) return;
        delegate.removePolyline(strId);
    }


    public final void setVisible(String strId, boolean isVisible) {
        if (delegate == null) return;
        delegate.setVisible(strId, isVisible);
    }


    public final void setArrow(String strId, boolean arrow) {
        if (delegate == null) return;
        delegate.setArrow(strId, arrow);
    }


    public final void setWidth(String strId, float fWidth) {
        if (delegate == null) return;
        delegate.setWidth(strId, fWidth);
    }

    public final void setZIndex(String strId, float fZIndex) {
        if (delegate == null) return;
        delegate.setZIndex(strId, fZIndex);
    }

    public final void clear() {
        if (delegate == null) return;
        delegate.clear();
    }

    /**
     * A listener set after release is dropped silently. A listener set before release stays with
     * the delegate, which keeps passing it taps.
     */
    public void setClickListener(TencentMap.OnPolylineClickListener listener) {
        if (delegate == null) return;
        this.delegate.setClickListener( listener);
    }

    public void setTexture(String id, String name){
        if (delegate == null) return;
        this.delegate.setTexture(id,name);
    }
}
