/*
 * Mutable pair of double coordinates with value equality, a matching hash and an "x,y" text form.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class DoublePoint2 {
    public double x;
    public double y;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DoublePoint2 that = (DoublePoint2) o;

        if (Double.compare(that.x, x) != 0) return false;
        if (Double.compare(that.y, y) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Zero coordinates, both 0.0 and -0.0, hash as 0; any other value keeps only the low 32
        // bits of its bit pattern after the cast.
        result = (int) (x != 0.0d ? Double.doubleToLongBits(x) : 0L);
        result = (int) (31 * result + (y != 0.0d ? Double.doubleToLongBits(y) : 0L));
        return result;
    }

    @Override
    public String toString() {
        return  x + "," + y ;
    }
}
