package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.List;

/**
 * Besides applying polyline changes, this class also receives taps on PolylineOverlay and passes
 * them to the click listener.
 */
public final class MapPolylineDelegate extends PolylineDelegate implements OverlayTapListener{
    private MapView2 mapView = null;
    private  TencentMap.OnPolylineClickListener clickListener = null;

    public MapPolylineDelegate(View map) {
        this.mapView = (MapView2) map;
        // 先查下看有没有添加polyline的代理类，如果没有就添加上
        if (this.mapView.getTapListener(PolylineOverlay.class) == null) {
            this.mapView.addTapListener(PolylineOverlay.class, this);
        }
    }

    public void release() {
        // 将该对象从非通用性监听器中移除
        mapView.removeTapListener(PolylineOverlay.class);
        this.mapView = null;
    }

    /**
     * update() runs before addOverlay, so the overlay is built when it is registered. setPolyline
     * links the overlay back to its model, and onOverlayClick relies on that link to hand the
     * listener a Polyline. Returns null after release or when the add fails.
     */
    @Override
    Polyline addPolyline(PolylineOptions opts, PolylineController contr) {
        if (this.mapView == null) return null;
        PolylineOverlay polylineOverlay = new PolylineOverlay(this.mapView);

        polylineOverlay.setPolylineOptions(opts);
        polylineOverlay.update();
        boolean boAddResult = this.mapView.addOverlay(polylineOverlay);
        if (!boAddResult)
            return null;
        this.mapView.getMapController().requestRender();
        Polyline lineAdd = new Polyline(opts, contr, polylineOverlay.getId());
        polylineOverlay.setPolyline(lineAdd);
        return lineAdd;
    }

    @Override
    void showPolyline(String strId) {
        if (this.mapView == null) return;
        this.mapView.removeOverlay(strId, true);
        this.mapView.getMapController().requestRender();
    }

    @Override
    void setColor(String strId, int iColor) {
        if (mapView == null) return;
        // The setters below share one pattern. They find the overlay by id and change it while
        // holding overlayLock, then request a render after the lock is released.
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            glOverlay.setColor(iColor);
            glOverlay.update();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setColors(String strId, int[] iColors, int[] indexs) {
        if (mapView == null) return;
        PolylineOverlay polylineOverlay;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            // The id may name a non-polyline overlay; such ids are ignored.
            if (!(glOverlay instanceof PolylineOverlay)) return;
            polylineOverlay = (PolylineOverlay) glOverlay;

            polylineOverlay.setColors(iColors, indexs);
            polylineOverlay.update();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setGeodesic(String strId, boolean boDesic) {

    }

    @Override
    void setPoints(String strId, List<LatLng> listPoints) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;
            polylineOverlay.setPoints( listPoints);
            polylineOverlay.update();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setIndexRange(String strId, int index, int length) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;

            polylineOverlay.setIndexRange(index,length);
            polylineOverlay.update();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void removePolyline(String strId) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;

            // remove() and update() both run while the lock is held.
            polylineOverlay.remove();
            polylineOverlay.update();
            polylineOverlay = null;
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
            glOverlay.update();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setArrow(String strId, boolean arrow) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;

            polylineOverlay.setArrow(arrow);
            polylineOverlay.update();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setWidth(String strId, float fWidth) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;

            polylineOverlay.setWidth(fWidth);
            polylineOverlay.update();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    /**
     * The Z index is set through the map view by id, not through the overlay object.
     */
    @Override
    void setZIndex(String strId, float fZIndex) {
        if (mapView == null) return;
        mapView.setOverlayZIndex(strId, fZIndex);
        mapView.getMapController().requestRender();
    }


    @Override
    void clear() {
        this.mapView.clearOverlays(PolylineOverlay.class);
    }

    /**
     * Replaces any earlier listener. With null set, onOverlayClick returns false for every tap.
     */
    @Override
    void setClickListener(TencentMap.OnPolylineClickListener listener) {
        clickListener = listener;
    }

    /**
     * Registered only for PolylineOverlay, so the cast holds for taps delivered through that
     * registration. Returns the listener's result, or false when no listener is set.
     */
    @Override
    public boolean onOverlayClick(Overlay overlay, boolean fromGesture, GeoPoint geoPoint) {
        PolylineOverlay line = (PolylineOverlay)overlay;
        if(clickListener != null){
            LatLng point = GeoConverter.toLatLng(geoPoint);
            return clickListener.onPolylineClick(line.getPolyline(),point);
        }
        return false;
    }

    @Override
    void setTexture(String strId, String name) {
        if (mapView == null) return;
        synchronized (mapView.overlayLock) {
            Overlay glOverlay = mapView.getOverlay(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay)) return;
            PolylineOverlay polylineOverlay = (PolylineOverlay) glOverlay;
            polylineOverlay.setTexture(name);
        }
        mapView.getMapController().requestRender();
    }
}
