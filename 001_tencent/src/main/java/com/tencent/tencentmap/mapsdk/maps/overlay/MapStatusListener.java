package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Told of each camera change, with whether it moved the map to another scale level.
 */
public interface MapStatusListener {
    void onMapStatusChanged(MapState.MapChangeType type);
}
