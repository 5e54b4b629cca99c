/*
 * Gives the app a handle on one circle: every setter and remove() pass the circle's id with the
 * new value to the controller that made it. The setters leave the options the circle was made with
 * unchanged.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.engine.CircleController;

/**
 * A circle on the map, named by the id of its overlay; changes go through the controller that
 * made it.
 */
public final class Circle {
    private final CircleOptions options;
    private final CircleController controller;
    private final String id;

    /**
     * The id names the circle's overlay in the controller, and every call below passes it
     * unchanged.
     */
    public Circle(CircleOptions options, CircleController controller, String id) {
        this.options = options;
        this.controller = controller;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        controller.removeCircle(id);
    }

    public void setCenter(LatLng center) {
        controller.setCircleCenter(id, center);
    }

    /**
     * The radius in metres.
     */
    public void setRadius(double radius) {
        controller.setCircleRadius(id, radius);
    }

    public void setFillColor(int color) {
        controller.setCircleFillColor(id, color);
    }

    public void setStrokeColor(int color) {
        controller.setCircleStrokeColor(id, color);
    }

    public void setStrokeWidth(float width) {
        controller.setCircleStrokeWidth(id, width);
    }

    /**
     * Visibility goes to the controller like the other setters; this handle keeps no copy to read
     * back.
     */
    public void setVisible(boolean visible) {
        controller.setCircleVisible(id, visible);
    }

    public void setZIndex(float zIndex) {
        controller.setCircleZIndex(id, zIndex);
    }
}
