/*
 * Callback the camera controller calls on the main thread once the camera settles.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface IdleListener {
    void onIdle();
}
