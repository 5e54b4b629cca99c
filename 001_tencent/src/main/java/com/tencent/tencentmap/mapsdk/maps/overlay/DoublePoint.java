/*
 * Mutable pair of double coordinates, with value equality and a comma-joined text form such as
 * "1.5,2.0".
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class DoublePoint {

    public double x;
    public double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DoublePoint() {
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DoublePoint) {
            DoublePoint dp = (DoublePoint) o;
            // Uses primitive ==, so a point holding NaN never equals anything, itself included,
            // while 0.0 and -0.0 compare equal.
            if (this.x == dp.x && this.y == dp.y) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(this.x)).append(",").append(this.y).toString();
    }
}
