package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.PolylineController;

import java.util.List;

/**
 * A line on the map, named by the id of its overlay; changes go through the controller that made
 * it, this package's or the engine package's. The overlay that draws it keeps it for the app's
 * click listener.
 */
public final class Polyline {
    private final PolylineOptions options;
    private final PolylineController controller;
    private final com.tencent.tencentmap.mapsdk.maps.engine.PolylineController engineController;
    private final String id;

    public Polyline(PolylineOptions options, PolylineController controller, String id) {
        this.options = options;
        this.controller = controller;
        this.engineController = null;
        this.id = id;
    }

    /**
     * A line of the engine package's controller, which takes a line off the map with showPolyline,
     * marks a run with setIndexRange and resets the style with removePolyline.
     */
    public Polyline(PolylineOptions options,
            com.tencent.tencentmap.mapsdk.maps.engine.PolylineController controller, String id) {
        this.options = options;
        this.controller = null;
        this.engineController = controller;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        if (engineController != null) {
            engineController.showPolyline(id);
            return;
        }
        controller.removePolyline(id);
    }

    public void setPoints(List<LatLng> points) {
        if (engineController != null) {
            engineController.setPoints(id, points);
            return;
        }
        controller.setPoints(id, points);
    }

    public void setColor(int color) {
        if (engineController != null) {
            engineController.setColor(id, color);
            return;
        }
        controller.setColor(id, color);
    }

    /**
     * One colour per run of points: colour i from point indexes[i] on.
     */
    public void setColors(int[] colors, int[] indexes) {
        if (engineController != null) {
            engineController.setColors(id, colors, indexes);
            return;
        }
        controller.setColors(id, colors, indexes);
    }

    public void setWidth(float width) {
        if (engineController != null) {
            engineController.setWidth(id, width);
            return;
        }
        controller.setWidth(id, width);
    }

    public void setVisible(boolean visible) {
        if (engineController != null) {
            engineController.setVisible(id, visible);
            return;
        }
        controller.setVisible(id, visible);
    }

    public void setZIndex(float zIndex) {
        if (engineController != null) {
            engineController.setZIndex(id, zIndex);
            return;
        }
        controller.setZIndex(id, zIndex);
    }

    public void setArrow(boolean arrow) {
        if (engineController != null) {
            engineController.setArrow(id, arrow);
            return;
        }
        controller.setArrow(id, arrow);
    }

    /**
     * Marks the run of length points from the index (an arrow along it), until resetStyle.
     */
    public void setColorRange(int index, int length) {
        if (engineController != null) {
            engineController.setIndexRange(id, index, length);
            return;
        }
        controller.setColorRange(id, index, length);
    }

    public void resetStyle() {
        if (engineController != null) {
            engineController.removePolyline(id);
            return;
        }
        controller.resetStyle(id);
    }
}
