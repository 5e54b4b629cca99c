package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Told on the main thread when the camera has come to rest.
 */
public interface CameraIdleListener {
    void onCameraIdle();
}
