/*
 * Holds a 3D direction scaled to unit length when built, so length() gives about 1, or 0 for a
 * zero vector.
 */
package com.tencent.tencentmap.streetviewsdk;

public class Vector3 {
    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        normalize();
    }

    public float[] toArray() {
        return new float[]{x, y, z};
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public double length() {
        double d = Math.sqrt(x * x + y * y + z * z);
        return d;
    }

    private void normalize() {
        double len = length();
        // A zero vector stays zero rather than being divided by zero. E.g. (3, 0, 4) becomes (0.6,
        // 0, 0.8).
        if (len == 0)
            return;
        x /= len;
        y /= len;
        z /= len;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
