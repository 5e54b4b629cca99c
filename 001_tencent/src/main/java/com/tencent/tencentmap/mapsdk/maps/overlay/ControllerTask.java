package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Run by the camera after each change.
 */
public interface ControllerTask {
    void run();
}
