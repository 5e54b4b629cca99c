/*
 * Collects a circle's settings through chained setters, each storing its value and returning this,
 * and gives them back through getters when the circle is made.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * What a new circle looks like: its centre, radius in metres, fill and outline colours (ARGB),
 * outline width in pixels, z-index and visibility.
 */
public final class CircleOptions {
    /**
     * Null until center() is called.
     */
    private LatLng center;
    /**
     * Zero unless radius() is called; no setter checks its value, so a negative radius is stored
     * as given.
     */
    private double radius;
    /**
     * The fill and outline colours both default to opaque black.
     */
    private int fillColor = 0xff000000;
    private int strokeColor = 0xff000000;
    /**
     * One pixel unless strokeWidth() changes it.
     */
    private float strokeWidth = 1f;
    /**
     * Zero unless zIndex() changes it.
     */
    private float zIndex;
    /**
     * A new circle is shown unless visible(false) is set.
     */
    private boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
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
