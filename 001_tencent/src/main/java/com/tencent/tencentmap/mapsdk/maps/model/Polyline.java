package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.PolylineController;

import java.util.List;

/**
 * A line on the map, named by the id of its overlay; changes go through the controller that made
 * it. The overlay that draws it keeps it for the app's click listener.
 */
public final class Polyline {
    private final PolylineOptions options;
    private final PolylineController controller;
    private final String id;

    public Polyline(PolylineOptions options, PolylineController controller, String id) {
        this.options = options;
        this.controller = controller;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        controller.removePolyline(id);
    }

    public void setPoints(List<LatLng> points) {
        controller.setPoints(id, points);
    }

    public void setColor(int color) {
        controller.setColor(id, color);
    }

    /**
     * One colour per run of points: colour i from point indexes[i] on.
     */
    public void setColors(int[] colors, int[] indexes) {
        controller.setColors(id, colors, indexes);
    }

    public void setWidth(float width) {
        controller.setWidth(id, width);
    }

    public void setVisible(boolean visible) {
        controller.setVisible(id, visible);
    }

    public void setZIndex(float zIndex) {
        controller.setZIndex(id, zIndex);
    }

    public void setArrow(boolean arrow) {
        controller.setArrow(id, arrow);
    }

    /**
     * Marks the run of length points from the index (an arrow along it), until resetStyle.
     */
    public void setColorRange(int index, int length) {
        controller.setColorRange(id, index, length);
    }

    public void resetStyle() {
        controller.resetStyle(id);
    }
}
