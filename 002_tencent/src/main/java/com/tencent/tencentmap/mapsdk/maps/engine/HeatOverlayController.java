/*
 * Manages at most one heat map overlay on an OverlayMapView. Adding a new heat overlay first
 * removes the previous one by its key, puts the new one at the lowest z-index and registers it
 * with the map view. Removal takes the id and asks for a new frame.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.HeatMapOverlay;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

public class HeatOverlayController {

    private OverlayMapView mapView = null;
    /**
     * The overlay most recently created by addHeatOverlay; its key is used to remove it when the
     * next one is added.
     */
    private HeatMapOverlay heatOverlay = null;

    public HeatOverlayController(View map) {
        // Throws ClassCastException if the given view is not an OverlayMapView.
        mapView = (OverlayMapView) map;
    }
    
    public HeatOverlay addHeatOverlay(HeatOverlayOptions options) {
        if (mapView == null) {
            return null;
        }
        
        // 只保留一个热力图，先移除旧的
        if(heatOverlay != null){
            // Removing the old overlay also requests a frame, even when a new one follows at once.
            removeHeatOverlay(heatOverlay.key);
        }
        heatOverlay = new HeatMapOverlay(
                mapView, options);

        // Negative infinity is the lowest possible float z-index, so no other overlay has a
        // smaller value.
        heatOverlay.setZIndex(Float.NEGATIVE_INFINITY);
        
        heatOverlay.onDetach();
        boolean boAddResult = mapView.addOverlay(heatOverlay);
        // If the map view rejects the overlay, the caller gets null and no frame is requested.
        if (boAddResult == false) {
            return null;
        }
        mapView.getMapController().requestRender();

        // The returned HeatOverlay carries this controller and the overlay's key, and that key is
        // the id removeHeatOverlay expects.
        return new HeatOverlay(heatOverlay, this
                , heatOverlay.key);
    }
    
    /**
     * 移除热力图Overlay<br>
     * <b> 功能：</b>移除一个热力图Overlay<br>
     * 
     * @param strId 待移除的 热力图Overlay的id
     */
    public void removeHeatOverlay(String strId) {
        if (mapView == null) {
            return;
        }
        // The id is passed to removeOverlay as given, without checking that it names a heat
        // overlay.
        mapView.removeOverlay(strId, true);
        mapView.getMapController().requestRender();
    }
}
