/*
 * Homogeneous 3D point with w set to 1, which transform projects through a 4x4 column-major
 * matrix.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.Matrix;

public class Point3D {

	public float x;
	public float y;
	public float z;
	public float w;
	
	public Point3D(float x,float y,float z){
		this.w = 1;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Point3D transform(float []matrix){
		float []vector = new float[]{x,y,z,w};
		float []result = new float[4];
		Matrix.multiplyMV(result, 0, matrix, 0, vector, 0);
		// Divides by the resulting w to return Cartesian coordinates; a w of 0 yields infinite or
		// NaN values.
		return new Point3D(result[0]/result[3],result[1]/result[3],result[2]/result[3]);
	}


	@Override
	public String toString() {
		return String.valueOf(x) + "," + String.valueOf(y) + "," +String.valueOf(z);
	}


	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Point3D)) {
			return false;
		}
		Point3D p = (Point3D)o;
		// Compares x, y and z exactly; w is not compared.
		return (x == p.x && y == p.y && z == p.z);
	}
	
}
