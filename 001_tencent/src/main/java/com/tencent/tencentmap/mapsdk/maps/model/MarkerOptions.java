/*
 * Collects a marker's settings through chained setters, each storing its value and returning this,
 * and reads them back through getters. Marker writes position, title, snippet, visibility and
 * dragging back into this same object as they change, so for those it holds the marker's current
 * values.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * What a new marker looks like: position, icon, anchor (fractions of the icon, 0.5/1 = bottom
 * centre), rotation, alpha, z-index, visibility, title and snippet of its info window.
 */
public final class MarkerOptions {
    /**
     * Null until set; Marker.getPosition returns it while the proxy reports no drawn position.
     */
    private LatLng position;
    private BitmapDescriptor icon;
    /**
     * By default the icon's bottom centre sits on the point: u 0.5 is half its width across, v 1
     * is its full height down.
     */
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float rotation;
    /**
     * Alpha 1 unless alpha() changes it.
     */
    private float alpha = 1f;
    private float zIndex;
    private boolean visible = true;
    /**
     * Not draggable unless draggable(true) is set.
     */
    private boolean draggable;
    /**
     * On by default; Marker.isInfoWindowEnable reads it here.
     */
    private boolean infoWindowEnable = true;
    private boolean is3D;
    /**
     * Title and snippet stay null until set.
     */
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * No range check: both fractions are stored as given.
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowEnable(boolean enable) {
        this.infoWindowEnable = enable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * Degrees, turned with the map.
     */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Whether a long press picks the marker up to drag it.
     */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /**
     * A 3D marker stands up from the tilted map as a sprite.
     */
    public MarkerOptions is3D(boolean is3D) {
        // False unless set, so a marker is flat by default.
        this.is3D = is3D;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getRotation() {
        return rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnable;
    }

    public boolean is3D() {
        return is3D;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
