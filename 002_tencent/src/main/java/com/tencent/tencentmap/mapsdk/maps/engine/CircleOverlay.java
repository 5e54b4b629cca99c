package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Color;

import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.DoublePoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.LineRenderer;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.Overlay2;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import javax.microedition.khronos.opengles.GL10;

/**
 * A circle on the ground: a centre and a radius in metres, drawn each frame as the unit-circle
 * fan of LineRenderer scaled to the radius in pixels at the centre's latitude, filled and then
 * outlined like a polygon. A tap within the radius hits it.
 */
public class CircleOverlay extends Overlay2 {
    private OverlayMapView mapView;
    private GeoPoint center;
    private double radius;
    private Circle circle;

    public CircleOverlay(OverlayMapView mapView) {
        this.mapView = mapView;
    }

    public void setOptions(CircleOptions options) {
        if (options == null) {
            return;
        }
        if (options.getCenter() != null) {
            setCenter(MapUtils.toGeoPoint(options.getCenter()));
        }
        setRadius(options.getRadius());
        setFillColor(options.getFillColor());
        setStrokeColor(options.getStrokeColor());
        setStrokeWidth(options.getStrokeWidth());
        setZIndex(options.getZIndex());
        setVisible(options.isVisible());
    }

    /**
     * Nothing to build ahead: the circle is projected afresh each frame.
     */
    public void prepare() {
    }

    public String getId() {
        return key;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    public Circle getCircle() {
        return circle;
    }

    public void setCenter(GeoPoint center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /**
     * The radius in screen pixels now; 0 while the circle has no centre.
     */
    private double pixelRadius() {
        if (center == null) {
            return 0;
        }
        return radius / mapView.getProjection().getLatitudeScale(center.getLatitudeE6() / 1e6);
    }

    @Override
    public void onDraw(GL10 gl) {
        double pixels = pixelRadius();
        if (!isActive() || pixels <= 0) {
            return;
        }
        DoublePoint p = mapView.getProjection().toScreenLocation(center);
        gl.glPushMatrix();
        gl.glTranslatef((float) p.x, (float) p.y, 0);
        gl.glScalef((float) pixels, (float) pixels, 1);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, LineRenderer.circleVertices);
        setColor(gl, fillColor);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 62);
        setColor(gl, strokeColor);
        gl.glLineWidth(strokeWidth);
        // The rim only: its 61st point repeats the first, which the loop closes on anyway.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 1, 60);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glPopMatrix();
    }

    private static void setColor(GL10 gl, int color) {
        gl.glColor4f(MapUtils.normalizeChannel(Color.red(color)), MapUtils.normalizeChannel(Color.green(color)),
                MapUtils.normalizeChannel(Color.blue(color)), MapUtils.normalizeChannel(Color.alpha(color)));
    }

    @Override
    public boolean onTouch(float x, float y) {
        double pixels = pixelRadius();
        if (!isActive() || pixels <= 0) {
            return false;
        }
        DoublePoint p = mapView.getProjection().toScreenLocation(center);
        return Math.hypot(x - p.x, y - p.y) <= pixels;
    }

    @Override
    public boolean isActive() {
        return visible;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void release() {
        mapView = null;
        circle = null;
    }
}
