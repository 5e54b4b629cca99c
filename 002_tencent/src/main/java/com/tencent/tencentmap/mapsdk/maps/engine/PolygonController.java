/*
 * Gives the public Polygon API a front for a PolygonDelegate, and each method forwards to the
 * delegate. addPolygon passes this controller along, so the returned Polygon can send later edits
 * back through it by id. After release the delegate is dropped and every call becomes a no-op,
 * with addPolygon returning null.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.List;

public class PolygonController {
    /**
     * Set by the constructor and cleared only by release; each method checks it before forwarding.
     */
    private PolygonDelegate delegate = null;

    public PolygonController(PolygonDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * This only drops the reference; the delegate's own release is not called here.
     */
    public void release() {
        if (delegate != null) {
            this.delegate = null;
        }
    }

    public final Polygon addPolygon(PolygonOptions opts) {
        if (delegate == null) return null;
        return this.delegate.addPolygon(opts, this);
    }

    public final void removePolygon(String strId) {
        if (delegate == null) return;
        this.delegate.removePolygon(strId);
    }

    public final void setFillColor(String strId, int iColor) {
        if (delegate == null) return;
        this.delegate.setFillColor(strId, iColor);

    }

    public final void setPoints(String strId, List<LatLng> listPoints) {
        if (delegate == null) return;
        this.delegate.setPoints(strId, listPoints);
    }

    public final void setStrokeColor(String strId, int iColor) {
        if (delegate == null) return;
        this.delegate.setStrokeColor(strId, iColor);
    }

    public final void setStrokeWidth(String strId, float fWidth) {
        if (delegate == null) return;
        this.delegate.setStrokeWidth(strId, fWidth);
    }

    public final void setVisible(String strId, boolean isVisible) {
        if (delegate == null) return;
        this.delegate.setVisible(strId, isVisible);
    }

    public final void setZIndex(String strId, float fZIndex) {
        if (delegate == null) return;
        this.delegate.setZIndex(strId, fZIndex);
    }

    public final void clear() {
        if (delegate == null) return;
        this.delegate.clear();
    }

}
