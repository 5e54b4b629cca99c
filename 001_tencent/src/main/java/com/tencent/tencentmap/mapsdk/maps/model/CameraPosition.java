/*
 * Holds a camera state of target, zoom, rotation and skew, made directly or through a Builder
 * whose setters each store one value and return the builder, so calls chain before build() copies
 * them into a new CameraPosition.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Where the camera looks: the centre, the zoom level, the rotation and the skew in degrees.
 */
public final class CameraPosition {
    /**
     * The fields are final, but target is a LatLng whose coordinates stay writable, so a position
     * can still change through it.
     */
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float skew;

    public CameraPosition(LatLng target, float zoom, float rotate, float skew) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.skew = skew;
    }

    /**
     * Each call gives a fresh builder with nothing set.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "target: " + target + ", zoom: " + zoom + ", rotate: " + rotate + ", skew: " + skew;
    }

    /**
     * Values never set keep their defaults, so build() with no calls gives a null target and zero
     * zoom, rotation and skew.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float rotate;
        private float skew;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public Builder skew(float skew) {
            this.skew = skew;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, rotate, skew);
        }
    }
}
