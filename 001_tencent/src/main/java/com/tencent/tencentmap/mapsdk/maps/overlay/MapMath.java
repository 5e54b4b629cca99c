package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * The map's projection, worked out in Java from the camera: Mercator world pixels at level 20 (2^28
 * pixels round the equator, y growing northward), scaled by the camera's scale, turned by its
 * rotation (clockwise from north), flattened by the cosine of its skew and centred where the
 * camera puts the centre on the view.
 */
public class MapMath implements OverlayManager {
    static final double WORLD_SIZE = 256.0 * (1 << 20);
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    private final MapState mapState;
    private final MapContext mapContext;

    public MapMath(MapState mapState, MapContext mapContext) {
        this.mapState = mapState;
        this.mapContext = mapContext;
    }

    /**
     * A point in world pixels at level 20.
     */
    static DoublePoint toWorldPixel(GeoPoint p) {
        double siny = Math.sin(Math.toRadians(p.getLatitudeE6() / 1e6));
        siny = Math.min(Math.max(siny, -0.9999), 0.9999);
        double x = WORLD_SIZE / 2 + p.getLongitudeE6() / 1e6 * WORLD_SIZE / 360.0;
        double y = WORLD_SIZE / 2 + Math.log((1 + siny) / (1 - siny)) * WORLD_SIZE / (4 * Math.PI);
        return new DoublePoint(x, y);
    }

    static GeoPoint fromWorldPixel(double x, double y) {
        double lng = (x - WORLD_SIZE / 2) * 360.0 / WORLD_SIZE;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((y - WORLD_SIZE / 2) * 2 * Math.PI / WORLD_SIZE)) - Math.PI / 2);
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
    }

    /**
     * A point in world pixels at the state's scale level (256-pixel tiles), y growing northward.
     */
    public static DoublePoint geoToPixel(MapState state, GeoPoint p) {
        DoublePoint world = toWorldPixel(p);
        double levelScale = Math.pow(2, state.getScaleLevel() - MapState.MAX_SCALE_LEVEL);
        return new DoublePoint(world.x * levelScale, world.y * levelScale);
    }

    public static Point geoToPoint(MapState state, GeoPoint p) {
        DoublePoint pixel = geoToPixel(state, p);
        return new Point((int) Math.round(pixel.x), (int) Math.round(pixel.y));
    }

    private double screenCenterX() {
        Rect rect = mapContext.getScreenRect();
        return rect.width() * (0.5 + mapState.getCenterRatioX());
    }

    private double screenCenterY() {
        Rect rect = mapContext.getScreenRect();
        return rect.height() * (0.5 + mapState.getCenterRatioY());
    }

    @Override
    public DoublePoint toScreenLocation(GeoPoint geoPoint) {
        DoublePoint world = toWorldPixel(geoPoint);
        DoublePoint center = toWorldPixel(mapState.getCenter());
        double scale = mapState.getScale();
        double dx = (world.x - center.x) * scale;
        double dy = (world.y - center.y) * scale;
        double r = Math.toRadians(mapState.getRotation());
        double ex = dx * Math.cos(r) - dy * Math.sin(r);
        double ey = (dx * Math.sin(r) + dy * Math.cos(r)) * Math.cos(Math.toRadians(mapState.getSkew()));
        return new DoublePoint(screenCenterX() + ex, screenCenterY() - ey);
    }

    @Override
    public GeoPoint fromScreenLocation(DoublePoint screenPoint) {
        double ex = screenPoint.x - screenCenterX();
        double ey = (screenCenterY() - screenPoint.y) / Math.cos(Math.toRadians(mapState.getSkew()));
        double r = Math.toRadians(mapState.getRotation());
        double scale = mapState.getScale();
        double dx = (ex * Math.cos(r) + ey * Math.sin(r)) / scale;
        double dy = (ey * Math.cos(r) - ex * Math.sin(r)) / scale;
        DoublePoint center = toWorldPixel(mapState.getCenter());
        return fromWorldPixel(center.x + dx, center.y + dy);
    }

    @Override
    public double getLatitudeScale(double latitude) {
        return EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / (WORLD_SIZE * mapState.getScale());
    }
}
