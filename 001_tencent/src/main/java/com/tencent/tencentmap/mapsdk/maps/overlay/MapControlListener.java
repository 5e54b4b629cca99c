package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

/**
 * What controls a map: it hands out the map's view.
 */
public interface MapControlListener {
    View getMapView();
}
