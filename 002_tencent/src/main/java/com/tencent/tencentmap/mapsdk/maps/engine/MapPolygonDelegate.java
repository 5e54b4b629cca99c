package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class MapPolygonDelegate extends PolygonDelegate {
    private MapView2 mapView = null;

    public MapPolygonDelegate(View map) {
        mapView = (MapView2) map;
    }

    public void release() {
        this.mapView = null;
    }

    /**
     * Options are applied and update() runs before addOverlay, so the overlay is already built
     * when it is registered. If the add fails, no render is requested and null is returned. The
     * overlay id given to Polygon is the key every later call uses.
     */
    @Override
    Polygon addPolygon(PolygonOptions opts, PolygonController contr) {
        if (mapView == null) return null;
        PolygonOverlay polygonOverlay = new PolygonOverlay(mapView);
        polygonOverlay.setPolygonOptions(opts);
        polygonOverlay.update();
        boolean boAddResult = mapView.addOverlay(polygonOverlay);
        if (!boAddResult) return null;
        mapView.getMapController().requestRender();
        Polygon polygonAdd = new Polygon(opts, contr, polygonOverlay.getId());
        return polygonAdd;
    }

    @Override
    void removePolygon(String strId) {
        if (mapView == null) return;
        mapView.removeOverlay(strId, true);
        mapView.getMapController().requestRender();
    }

    @Override
    void setFillColor(final String strId, final int iColor) {
        if (mapView == null) return;

        // The lookup and the change both happen while overlayLock is held. The render request is
        // made only after the lock is released.
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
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
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            // An id can belong to any overlay type; only a PolygonOverlay takes new points, and
            // other ids are ignored.
            if (!(glOverlay instanceof PolygonOverlay)) return;

            polygonOverlay = (PolygonOverlay) glOverlay;
            ArrayList<GeoPoint> listGeos = toGeoPoints(listPoints);
            polygonOverlay.setGeoPoints(listGeos);
            polygonOverlay.update();
            polygonOverlay = null;
            glOverlay = null;
        }

        mapView.getMapController().requestRender();
    }

    @Override
    void setStrokeColor(final String strId, final int iColor) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            glOverlay.setColor(iColor);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setStrokeWidth(String strId, final float fWidth) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            glOverlay.setWidth(fWidth);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setVisible(String strId, boolean isVisible) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            glOverlay.setVisible(isVisible);
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setZIndex(String strId, float fZIndex) {
        if (mapView == null) return;
        mapView.setOverlayZIndex(strId, fZIndex);
        mapView.getMapController().requestRender();
    }

    /**
     * Returns null for a null or empty list. Null entries and points the converter rejects are
     * skipped, so the result can be shorter than the input or empty. For example, three inputs
     * with one null give two points.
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

            geoPt = GeoConverter.toGeoPoint(latlng);
            if (geoPt == null) {
                continue;
            }
            geoPts.add(geoPt);
        }
        return geoPts;
    }

    @Override
    void clear() {
        mapView.clearOverlays(PolygonOverlay.class);
    }
}
