package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;

/**
 * A camera move for {@code moveCamera}/{@code animateCamera}: the parameters it carries say which
 * kind it is.
 */
public final class CameraUpdate {
    private final CameraParams params;

    public CameraUpdate(CameraParams params) {
        this.params = params;
    }

    public CameraParams getParams() {
        return params;
    }
}
