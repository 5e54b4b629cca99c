/*
 * Keeps at most one heat overlay on an OverlayMapView: adding a new one first removes the current
 * one, then attaches the new overlay beneath the map's other overlays and asks the camera to
 * redraw.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;

public class HeatOverlayManager{
    private OverlayMapView mapView = null;
    private HeatMapOverlay heatOverlay = null;


    public HeatOverlayManager(View v){
        // The view must be an OverlayMapView or this cast throws; a null view leaves mapView null
        // and turns both methods into no-ops.
        mapView = (OverlayMapView)v;
    }


    public HeatOverlay addHeatOverlay(HeatOverlayOptions options){
        if (mapView == null){
            return null;
        }

        if(heatOverlay != null){
            removeHeatOverlay(heatOverlay.key);
        }
        heatOverlay = new HeatMapOverlay(mapView,options);
        // Negative infinity sorts below every finite z-index.
        heatOverlay.setZIndex(Float.NEGATIVE_INFINITY);
        heatOverlay.onDetach();
        boolean addResult = mapView.addOverlay(heatOverlay);
        if(!addResult){
            return null;
        }

        mapView.getCamera().requestRender();
        return new HeatOverlay(heatOverlay,this,heatOverlay.key);
    }

    public void removeHeatOverlay(String key){
        if (mapView == null){
            return;
        }
        mapView.removeOverlay(key,true);

        mapView.getCamera().requestRender();
    }
}
