package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A heat-map value at a point in level-20 world pixels (y growing northward).
 */
public interface HeatNode {
    DoublePoint getPoint();

    double getValue();
}
