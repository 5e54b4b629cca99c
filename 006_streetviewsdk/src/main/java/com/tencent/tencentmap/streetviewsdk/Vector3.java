/*
 * A 3D direction that the constructor always scales to unit length.
 */
package com.tencent.tencentmap.streetviewsdk;

/**
 * 3D向量类，提供3D空间向量的支持
 *
 */
public final class Vector3 {
    /**
     * X轴上的值
     */
    public float x;
    /**
     * Y轴上的值
     */
    public float y;
    /**
     * Z轴上的值
     */
    public float z;

    /**
     * @param x x轴上的值
     * @param y y轴上的值
     * @param z z轴上的值
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;

        // Divides each component by the length; for example, (3, 0, 4) has length 5 and becomes
        // (0.6, 0, 0.8). A zero vector is left as it is, so no division by zero happens.
        double d = Math.sqrt(this.x * this.x + this.y * this.y
                + this.z * this.z);
        if (d != 0) {
            this.x /= d;
            this.y /= d;
            this.z /= d;
        }
    }

    /**
     * 返回数组形式的向量数据
     *
     * @return 向量数据
     */
    public float[] toArray() {
        // Returns a new array on each call, so changing it does not change the vector.
        return new float[]{this.x, this.y, this.z};
    }

    public String toString() {
        return x + "," + y + "," + z;
    }
}
