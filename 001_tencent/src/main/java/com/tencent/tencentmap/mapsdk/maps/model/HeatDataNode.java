/*
 * Pairs a point with its weight for a heat map; both are fixed when made, though the LatLng's own
 * fields stay writable.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * One weighted point of a heat map.
 */
public final class HeatDataNode {
    private final LatLng point;
    private final double value;

    public HeatDataNode(LatLng point, double value) {
        this.point = point;
        this.value = value;
    }

    public LatLng getPoint() {
        return point;
    }

    public double getValue() {
        return value;
    }
}
