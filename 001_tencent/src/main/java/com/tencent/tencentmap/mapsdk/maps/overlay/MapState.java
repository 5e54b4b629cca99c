package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The camera of one map: centre, absolute scale, rotation and skew, and where the centre sits on
 * the screen. The absolute scale is 2^(zoom - 20), so scale 1 is level 20 and 1/1024 is level 10;
 * the integer part of the zoom is the scale level and the rest the ratio in [1, 2) within it.
 */
public class MapState {

    public enum MapChangeType {
        NO_CHANGED, SCALE_LEVEL_CHANGED
    }

    static final int MAX_SCALE_LEVEL = 20;
    static final int MIN_SCALE_LEVEL = 3;

    private final GeoPoint center = new GeoPoint(39908692, 116397477);
    private float scale = (float) Math.pow(2, 11 - MAX_SCALE_LEVEL);
    private float rotation;
    private float skew;
    private float centerRatioX;
    private float centerRatioY;

    public MapState() {
    }

    /**
     * A copy that can be changed without moving the map.
     */
    public MapState(MapState other) {
        center.copyFrom(other.center);
        scale = other.scale;
        rotation = other.rotation;
        skew = other.skew;
        centerRatioX = other.centerRatioX;
        centerRatioY = other.centerRatioY;
    }

    public GeoPoint getCenter() {
        return new GeoPoint(center);
    }

    public void setGeoCenter(int latE6, int lngE6) {
        center.setLatitudeE6(Math.max(-85000000, Math.min(85000000, latE6)));
        // Longitudes past the date line come back from the other side.
        long lng = ((lngE6 + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L;
        center.setLongitudeE6((int) lng);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Keeps the scale between the lowest and the highest scale level.
     */
    public void setScale(float scale) {
        float min = (float) Math.pow(2, MIN_SCALE_LEVEL - MAX_SCALE_LEVEL);
        this.scale = Math.max(min, Math.min(1f, scale));
    }

    public float getZoom() {
        return MAX_SCALE_LEVEL + (float) (Math.log(scale) / Math.log(2));
    }

    public int getScaleLevel() {
        // A little slack keeps 2^-9 from reading as level 10.999.
        return (int) Math.floor(getZoom() + 1e-4);
    }

    public int getZoomLevel() {
        return getScaleLevel();
    }

    /**
     * The scale within the current level, from 1 up to 2.
     */
    public float getScaleRatio() {
        return (float) Math.pow(2, getZoom() - getScaleLevel());
    }

    public int getMaxScaleLevel() {
        return MAX_SCALE_LEVEL;
    }

    public int getMinScaleLevel() {
        return MIN_SCALE_LEVEL;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Degrees clockwise from north, kept in [0, 360).
     */
    public void setRotate(float rotation) {
        this.rotation = ((rotation % 360f) + 360f) % 360f;
    }

    public float getSkew() {
        return skew;
    }

    /**
     * Degrees of tilt, from 0 (straight down) to 45.
     */
    public void setSkew(float skew) {
        this.skew = Math.max(0f, Math.min(45f, skew));
    }

    public float getCenterRatioX() {
        return centerRatioX;
    }

    public float getCenterRatioY() {
        return centerRatioY;
    }

    /**
     * Where the centre is drawn, as an offset from the middle of the view in fractions of its
     * size: (0, 0) is the middle, (0, 0.25) a quarter of the height below it.
     */
    public void setCenterRatio(float x, float y) {
        centerRatioX = x;
        centerRatioY = y;
    }

    /**
     * The centre in world pixels at the current scale level, y growing northward.
     */
    public DoublePoint getCenterPixel() {
        return MapMath.geoToPixel(this, center);
    }

    /**
     * The camera as the engine reads it: centre (E6), scale, rotation, skew and centre ratios, in
     * native byte order.
     */
    public byte[] getFrameState() {
        ByteBuffer buffer = ByteBuffer.allocate(28).order(ByteOrder.nativeOrder());
        buffer.putInt(center.getLatitudeE6()).putInt(center.getLongitudeE6());
        buffer.putFloat(scale).putFloat(rotation).putFloat(skew);
        buffer.putFloat(centerRatioX).putFloat(centerRatioY);
        return buffer.array();
    }

    @Override
    public String toString() {
        return "center: " + center + ", zoom: " + getZoom() + ", rotation: " + rotation + ", skew: " + skew;
    }
}
