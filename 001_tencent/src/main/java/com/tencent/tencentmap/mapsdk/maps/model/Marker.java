package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.MarkerProxy;

/**
 * A marker on the map, named by the id of its overlay; changes go through the proxy that made
 * it. The options it was made with keep what the map reads back from the marker (position,
 * title, snippet, visibility, dragging).
 */
public final class Marker {
    private final MarkerOptions options;
    private final MarkerProxy proxy;
    private final String id;

    public Marker(MarkerOptions options, MarkerProxy proxy, String id) {
        this.options = options;
        this.proxy = proxy;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        proxy.removeMarker(id);
    }

    public void setPosition(LatLng position) {
        options.position(position);
        proxy.setMarkerPosition(id, position);
    }

    /**
     * Where the marker is drawn (an animation moves it), or where it was put until it is drawn.
     */
    public LatLng getPosition() {
        LatLng drawn = proxy.getMarkerPosition(id);
        return drawn != null ? drawn : options.getPosition();
    }

    public void setTitle(String title) {
        options.title(title);
        proxy.setMarkerTitle(id, title);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setSnippet(String snippet) {
        options.snippet(snippet);
        proxy.setMarkerSnippet(id, snippet);
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void setIcon(BitmapDescriptor icon) {
        proxy.setMarkerIcon(id, icon);
    }

    public void setAnchor(float u, float v) {
        proxy.setMarkerAnchor(id, u, v);
    }

    public void setRotation(float rotation) {
        proxy.setMarkerRotation(id, rotation);
    }

    public float getRotation() {
        return proxy.getMarkerRotation(id);
    }

    public void setAlpha(float alpha) {
        proxy.setMarkerAlpha(id, alpha);
    }

    public float getAlpha() {
        return proxy.getMarkerAlpha(id);
    }

    public void setZIndex(float zIndex) {
        proxy.setMarkerZIndex(id, zIndex);
    }

    public void setVisible(boolean visible) {
        options.visible(visible);
        proxy.setMarkerVisible(id, visible);
    }

    public boolean isVisible() {
        return options.isVisible();
    }

    public void setDraggable(boolean draggable) {
        options.draggable(draggable);
        proxy.setMarkerDraggable(id, draggable);
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public boolean isInfoWindowEnable() {
        return options.isInfoWindowEnable();
    }

    public void showInfoWindow() {
        proxy.showMarkerInfoWindow(id);
    }

    public void hideInfoWindow() {
        proxy.hideMarkerInfoWindow(id);
    }

    public void setAnimation(Animation animation) {
        proxy.setMarkerAnimation(id, animation);
    }

    /**
     * Starts the animation set on the marker; false when there is none.
     */
    public boolean startAnimation() {
        // The proxy's isAnimating starts the marker's animation.
        return proxy.isAnimating(id);
    }

    public void setAnimationListener(AnimationListener listener) {
        proxy.setMarkerAnimationListener(id, listener);
    }
}
