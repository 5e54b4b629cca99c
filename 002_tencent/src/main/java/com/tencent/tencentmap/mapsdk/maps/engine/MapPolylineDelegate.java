/*
 * Applies polyline requests to an OverlayMapView and routes taps on polylines to a click listener.
 * Each polyline is a PolylineOverlay2 registered on the view and addressed by its key string. The
 * setters look the overlay up with convertTileUrl under the view's lockObject, change it, and then
 * request a render outside the lock. The delegate registers itself as the view's tap handler for
 * PolylineOverlay2 at construction and drops that registration in release, after which the view
 * operations return at once. onTap maps the tapped overlay back to the Polyline model that
 * addPolyline attached to it.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.Overlay2;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;
import com.tencent.tencentmap.mapsdk.maps.overlay.PolylineOverlay2;
import com.tencent.tencentmap.mapsdk.maps.overlay.TapListener2;

import java.util.List;

public final class MapPolylineDelegate extends PolylineDelegate implements TapListener2 {
    /**
     * Null after release; each operation on the view checks it first.
     */
    private OverlayMapView mapView = null;
    /**
     * Read by onTap; while it is null, taps are reported as not handled.
     */
    private  TencentMap.OnPolylineClickListener clickListener = null;

    public MapPolylineDelegate(View map) {
        this.mapView = (OverlayMapView) map;
        // 先查下看有没有添加polyline的代理类，如果没有就添加上
        if (this.mapView.getOverlayHandler(PolylineOverlay2.class) == null) {
            this.mapView.registerOverlayHandler(PolylineOverlay2.class, this);
        }
    }

    public void release() {
        // 将该对象从非通用性监听器中移除
        if (mapView.getOverlayHandler(PolylineOverlay2.class) == this) {
            mapView.removeOverlayHandler(PolylineOverlay2.class);
        }
        this.mapView = null;
    }

    /**
     * onDetach() runs before addOverlay, so the overlay is built when it is registered. setPolyline
     * links the overlay back to its model, and onTap relies on that link to hand the
     * listener a Polyline. Returns null after release or when the add fails.
     */
    @Override
    Polyline addPolyline(PolylineOptions opts, PolylineController contr) {
        if (this.mapView == null) return null;
        PolylineOverlay2 polylineOverlay = new PolylineOverlay2(this.mapView);

        polylineOverlay.setOptions(opts);
        polylineOverlay.onDetach();
        boolean boAddResult = this.mapView.addOverlay(polylineOverlay);
        if (!boAddResult)
            return null;
        this.mapView.getMapController().requestRender();
        Polyline lineAdd = new Polyline(opts, contr, polylineOverlay.key);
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
        // holding lockObject, then request a render after the lock is released.
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            // Any Overlay2 type is accepted, and the color is applied as its stroke color.
            glOverlay.setStrokeColor(iColor);
            glOverlay.onDetach();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }

    @Override
    void setColors(String strId, int[] iColors, int[] indexs) {
        if (mapView == null) return;
        PolylineOverlay2 polylineOverlay;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            // Overlays that are not PolylineOverlay2 are skipped without a render; the same check
            // guards the other polyline-only setters below.
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            polylineOverlay = (PolylineOverlay2) glOverlay;

            polylineOverlay.setColors(iColors, indexs);
            polylineOverlay.onDetach();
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
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;
            // The LatLng list goes to the overlay unchanged, unlike the polygon path, which
            // converts to GeoPoints first.
            polylineOverlay.setLatLngs(listPoints);
            polylineOverlay.onDetach();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setIndexRange(String strId, int index, int length) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;

            polylineOverlay.updateRange(index, length);
            polylineOverlay.onDetach();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void removePolyline(String strId) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;

            // clearArrows() and onDetach() both run while the lock is held.
            polylineOverlay.clearArrows();
            polylineOverlay.onDetach();
            polylineOverlay = null;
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
            // Like setColor, this accepts any Overlay2 type.
            glOverlay.setVisible(isVisible);
            glOverlay.onDetach();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setArrow(String strId, boolean arrow) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;

            polylineOverlay.setArrow(arrow);
            polylineOverlay.onDetach();
            polylineOverlay = null;
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setWidth(String strId, float fWidth) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;

            polylineOverlay.setStrokeWidth(fWidth);
            polylineOverlay.onDetach();
            glOverlay = null;
        }
        mapView.getMapController().requestRender();
    }


    @Override
    void setZIndex(String strId, float fZIndex) {
        if (mapView == null) return;
        // The z-order change goes through the view directly, outside lockObject.
        mapView.setOverlayZIndex(strId, fZIndex);
        mapView.getMapController().requestRender();
    }


    @Override
    void clear() {
        if (mapView == null) return;
        // Removes overlays by class, and makes no render request here.
        this.mapView.removeOverlaysOfType(PolylineOverlay2.class);
    }

    /**
     * Replaces any earlier listener. With null set, onTap returns false for every tap.
     */
    @Override
    void setClickListener(TencentMap.OnPolylineClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onTap(Overlay2 overlay, boolean fromGesture, GeoPoint geoPoint) {
        // This handler is registered only for PolylineOverlay2, which is why the cast has no type
        // check.
        PolylineOverlay2 line = (PolylineOverlay2)overlay;
        if(clickListener != null){
            LatLng point = MapUtils.toLatLng(geoPoint);
            // getPolyline returns the model that addPolyline attached with setPolyline. The
            // listener's boolean is returned to the view unchanged.
            return clickListener.onPolylineClick(line.getPolyline(),point);
        }
        return false;
    }

    @Override
    void setTexture(String strId, String name) {
        if (mapView == null) return;
        synchronized (mapView.lockObject) {
            Overlay2 glOverlay = mapView.convertTileUrl(strId);
            if (glOverlay == null) return;
            if (!(glOverlay instanceof PolylineOverlay2)) return;
            PolylineOverlay2 polylineOverlay = (PolylineOverlay2) glOverlay;
            // The texture name is passed as given, while the lock is held like in the other
            // setters.
            polylineOverlay.setTexture(name);
        }
        mapView.getMapController().requestRender();
    }
}
