package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tencent.tencentmap.mapsdk.maps.overlay.MapController3;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapWrapper;
import com.tencent.tencentmap.mapsdk.maps.overlay.MarkerManager;
import com.tencent.tencentmap.mapsdk.maps.overlay.MarkerProxy;

/**
 * The vector map's view: an app puts it in a layout or creates it, gets the map with getMap() and
 * forwards its Activity's lifecycle to the on* methods. It holds the map's GL view as its child.
 */
public class MapView extends FrameLayout {
    private final MapController3 controller;
    private final MapWrapper map;
    private final MarkerManager markers;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = new MapController3(this, context);
        addView(controller.getMapView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new MapWrapper(controller);
        markers = new MarkerManager(this, controller.getMapView());
        map.setMarkerProxy(new MarkerProxy(markers));
    }

    public TencentMap getMap() {
        return map;
    }

    public void onStart() {
        map.onStart();
    }

    public void onResume() {
        map.onResume();
    }

    public void onPause() {
        map.onPause();
    }

    public void onStop() {
        map.onStop();
    }

    public void onRestart() {
        map.onRestart();
    }

    /**
     * Stops the map and lets go of its view; the map does nothing after this.
     */
    public void onDestroy() {
        map.onDestroy();
        markers.destroy();
        controller.release();
        map.release();
    }
}
