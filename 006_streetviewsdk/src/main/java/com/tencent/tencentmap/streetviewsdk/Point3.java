/*
 * A point in 3D space with a homogeneous w of 1, which lets a 4x4 matrix move it.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.Matrix;

/**
 * 3点类，提供对3D空间点数据的支持
 *
 *
 */
public final class Point3 {
	/**
	 * x轴上的值
	 */
	public float x;
	/**
	 * y轴上的值
	 */
	public float y;
	/**
	 * z轴上的值
	 */
	public float z;

	private float w;

	/**
	 * @param x x轴上的值
	 * @param y y轴上的值
	 * @param z z轴上的值
	 */
	public Point3(float x, float y, float z) {
		this.w = 1;

		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * 计算点坐标和变换矩阵的乘积
	 * 
	 * @param mat 变换矩阵
	 * @return 变换后的点
	 */
	public final Point3 transform(final float[] mat) {
		float[] value = new float[4];
		// Multiplies the column vector [x, y, z, 1] by the matrix, then divides by the resulting
		// w. For example, a result of (4, 6, 8, 2) becomes the point (2, 3, 4).
		Matrix.multiplyMV(value, 0, mat, 0,
				new float[] { this.x, this.y, this.z, this.w }, 0);
		return new Point3(value[0] / value[3], value[1] / value[3],
				value[2] / value[3]);
	}

	public String toString() {
		return x + "," + y + "," + z;
	}
	
	public boolean equals (Object obj) {
		if (obj == null || !(obj instanceof Point3)) {
			return false;
		}
		
		Point3 p = (Point3)obj;
		
		// Coordinates are compared for exact float equality, with no tolerance.
		if (this.x == p.x && this.y == p.y && this.z == p.z) {
			return true;
		} else {
			return false;
		}
	}
}
