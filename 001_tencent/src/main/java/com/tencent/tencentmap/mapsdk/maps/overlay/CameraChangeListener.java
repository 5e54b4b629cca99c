package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Told of every change of the camera, with the state it changed to.
 */
public interface CameraChangeListener {
    void onCameraChange(MapState mapState);
}
