package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.PolygonController;

import java.util.List;

/**
 * A filled polygon on the map, named by the id of its overlay; changes go through the controller
 * that made it.
 */
public final class Polygon {
    private final PolygonOptions options;
    private final PolygonController controller;
    private final String id;

    public Polygon(PolygonOptions options, PolygonController controller, String id) {
        this.options = options;
        this.controller = controller;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        controller.removePolygon(id);
    }

    public void setPoints(List<LatLng> points) {
        controller.setPoints(id, points);
    }

    public void setFillColor(int color) {
        controller.setFillColor(id, color);
    }

    public void setStrokeColor(int color) {
        controller.setStrokeColor(id, color);
    }

    public void setStrokeWidth(float width) {
        controller.setStrokeWidth(id, width);
    }

    public void setVisible(boolean visible) {
        controller.setVisible(id, visible);
    }

    public void setZIndex(float zIndex) {
        controller.setZIndex(id, zIndex);
    }
}
