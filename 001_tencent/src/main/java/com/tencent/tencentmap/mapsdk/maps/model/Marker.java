package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.MarkerProxy;

/**
 * A marker on the map, named by the id of its overlay; changes go through the proxy that made
 * it.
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

    public void setPosition(LatLng position) {
        options.position(position);
        proxy.setMarkerPosition(id, position);
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public boolean isInfoWindowEnable() {
        return options.isInfoWindowEnable();
    }
}
