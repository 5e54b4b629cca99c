/*
 * Wraps one map polygon, identified by its overlay id and tied to one of two kinds of controller.
 * Every change or removal is forwarded to that controller with the id, which tells the controller
 * which polygon to act on. The wrapper keeps no drawing state of its own, so its setters change
 * nothing locally.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.overlay.PolygonController;

import java.util.List;

/**
 * A filled polygon on the map, named by the id of its overlay; changes go through the controller
 * that made it, this package's or the engine package's.
 */
public final class Polygon {
    private final PolygonOptions options;
    private final PolygonController controller;
    /**
     * Set only by the second constructor, and null after the first; its being non-null is the test
     * each method uses to choose the engine path.
     */
    private final com.tencent.tencentmap.mapsdk.maps.engine.PolygonController engineController;
    /**
     * Passed as the first argument on every controller call, so two wrappers with the same id act
     * on the same polygon.
     */
    private final String id;

    /**
     * Leaves engineController null, so every call below falls through to this package's
     * controller.
     */
    public Polygon(PolygonOptions options, PolygonController controller, String id) {
        this.options = options;
        this.controller = controller;
        this.engineController = null;
        this.id = id;
    }

    /**
     * Leaves the other controller null, so every call below takes the engine branch and returns
     * before reaching it.
     */
    public Polygon(PolygonOptions options,
            com.tencent.tencentmap.mapsdk.maps.engine.PolygonController controller, String id) {
        this.options = options;
        this.controller = null;
        this.engineController = controller;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Like each method below, this tests engineController first and returns after using it, so at
     * most one controller is called per change.
     */
    public void remove() {
        if (engineController != null) {
            engineController.removePolygon(id);
            return;
        }
        controller.removePolygon(id);
    }

    public void setPoints(List<LatLng> points) {
        if (engineController != null) {
            engineController.setPoints(id, points);
            return;
        }
        controller.setPoints(id, points);
    }

    public void setFillColor(int color) {
        if (engineController != null) {
            engineController.setFillColor(id, color);
            return;
        }
        controller.setFillColor(id, color);
    }

    public void setStrokeColor(int color) {
        if (engineController != null) {
            engineController.setStrokeColor(id, color);
            return;
        }
        controller.setStrokeColor(id, color);
    }

    public void setStrokeWidth(float width) {
        if (engineController != null) {
            engineController.setStrokeWidth(id, width);
            return;
        }
        controller.setStrokeWidth(id, width);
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
}
