/*
 * A single callback, requestRender, taking no arguments and returning nothing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface RenderRequester {
    void requestRender();
}
