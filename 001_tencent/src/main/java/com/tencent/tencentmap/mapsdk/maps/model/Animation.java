package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.Animation2;

/**
 * A marker animation; the map runs the GL animation it holds.
 */
public class Animation {
    public Animation2 glAnimation;
}
