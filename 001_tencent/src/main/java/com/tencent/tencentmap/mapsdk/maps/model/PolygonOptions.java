/*
 * Collects the settings for a new polygon through chained calls, each returning this. The getters
 * then read the values back unchanged.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new polygon looks like: its corners, fill and outline colours (ARGB), outline width in
 * pixels, z-index and visibility.
 */
public final class PolygonOptions {
    /**
     * Starts empty; add appends points in the order given and keeps duplicates, so calling add(a,
     * b) and then add(c) gives the corners a, b, c.
     */
    private final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Opaque black by default: alpha byte ff, colour bytes 0; the outline defaults to the same
     * colour, one pixel wide.
     */
    private int fillColor = 0xff000000;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 1f;
    /**
     * Defaults to 0, and visible defaults to true.
     */
    private float zIndex;
    private boolean visible = true;

    public PolygonOptions add(LatLng... points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolygonOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Returns the live list, not a copy, so anything added through it also ends up in these
     * options.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
