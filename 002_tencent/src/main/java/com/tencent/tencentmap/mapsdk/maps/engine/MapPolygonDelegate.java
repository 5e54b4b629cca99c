/*
 * Applies polygon requests to an OverlayMapView. Each polygon is a PolygonOverlay registered on
 * the view and found again by its overlay key string. addPolygon builds and registers the overlay.
 * The setters look the overlay up through convertTileUrl while holding the view's lockObject,
 * change it, and then ask the map controller to render. After release the view reference is null
 * and every method returns without effect, with addPolygon returning null.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.Overlay2;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;
import com.tencent.tencentmap.mapsdk.maps.overlay.PolygonOverlay;

import java.util.ArrayList;
import java.util.List;

public class MapPolygonDelegate extends PolygonDelegate {
    private OverlayMapView mapView = null;

    public MapPolygonDelegate(View map) {
        // The passed View must be an OverlayMapView; any other type fails this cast.
        mapView = (OverlayMapView) map;
    }

    public void release() {
        this.mapView = null;
    }

    /**
     * Options are applied and onDetach() runs before addOverlay, so the overlay is already built
     * when it is registered. If the add fails, no render is requested and null is returned. The
     * overlay id given to Polygon is the key every later call uses.
     */
    @Override
    Polygon addPolygon(PolygonOptions opts, PolygonController contr) {
        if (mapView == null) return null;
        PolygonOverlay polygonOverlay = new PolygonOverlay(mapView);
        polygonOverlay.setOptions(opts);
        polygonOverlay.onDetach();
        boolean boAddResult = mapView.addOverlay(polygonOverlay);
        if (!boAddResult) return null;
        mapView.getMapController().requestRender();
        return new Polygon(opts, contr, polygonOverlay.key);
    }

    @Override
    void removePolygon(String strId) {
        if (mapView == null) return;
        // The render request follows whether or not an overlay matched strId.
        mapView.removeOverlay(strId, true);
        mapView.getMapController().requestRender();
    }

    @Override
    void setFillColor(final String strId, final int iColor) {
        if (mapView == null) return;

        // The lookup and the change both happen while lockObject is held. The render request is
        // made only after the lock is released.
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            glOverlay.setFillColor(iColor);
            glOverlay = null;
        }

        mapView.getMapController().requestRender();
    }

    @Override
    void setPoints(String strId, List<LatLng> listPoints) {
        if (mapView == null) return;
        PolygonOverlay polygonOverlay;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            // Only a PolygonOverlay takes points; an id naming another overlay type is ignored and
            // no render is requested.
            if (!(glOverlay instanceof PolygonOverlay)) return;

            polygonOverlay = (PolygonOverlay) glOverlay;
            // A null or empty list reaches setPoints as null. onDetach then runs on the overlay
            // under the lock, in the same order as in addPolygon.
            ArrayList<GeoPoint> listGeos = toGeoPoints(listPoints);
            polygonOverlay.setPoints(listGeos);
            polygonOverlay.onDetach();
            polygonOverlay = null;
            glOverlay = null;
        }

        mapView.getMapController().requestRender();
    }

    @Override
    void setStrokeColor(final String strId, final int iColor) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            glOverlay.setStrokeColor(iColor);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setStrokeWidth(String strId, final float fWidth) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            glOverlay.setStrokeWidth(fWidth);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setVisible(String strId, boolean isVisible) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            glOverlay.setVisible(isVisible);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setZIndex(String strId, float fZIndex) {
        if (mapView == null) return;
        // The z-order change goes through the view itself, without taking lockObject here.
        mapView.setOverlayZIndex(strId, fZIndex);
        mapView.getMapController().requestRender();
    }

    /**
     * Converts the points in order, skipping null entries and any that the conversion maps to
     * null, so [a, null, b] yields two points. Returns null, not an empty list, for null or empty
     * input; an input of only nulls gives an empty list.
     */
    private ArrayList<GeoPoint> toGeoPoints(List<LatLng> listlatlngs) {

        if (listlatlngs == null) {
            return null;
        }

        int iLatLngSize = listlatlngs.size();
        if (iLatLngSize <= 0) {
            return null;
        }

        ArrayList<GeoPoint> geoPts = new ArrayList<GeoPoint>();
        LatLng latlng = null;
        GeoPoint geoPt = null;
        for (int i = 0; i < iLatLngSize; i++) {
            latlng = listlatlngs.get(i);
            if (latlng == null) {
                continue;
            }

            geoPt = MapUtils.toGeoPoint(latlng);
            if (geoPt == null) {
                continue;
            }
            geoPts.add(geoPt);
        }
        return geoPts;
    }

    @Override
    void clear() {
        if (mapView == null) return;
        // Removes overlays by class rather than by id, and makes no render request here.
        mapView.removeOverlaysOfType(PolygonOverlay.class);
    }
}
