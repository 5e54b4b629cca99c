/*
 * An ordered list of Point3 that can be flattened into a float array for vertex data.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;

public final class PointList {

	public ArrayList<Point3> points;

	public PointList() {

		this.points = new ArrayList<Point3>();
	}

	public Point3 getPoint(int index) {
		
		return this.points.get(index);
	}

	public void addPoint(Point3 point) {

		this.points.add(point);
	}

	public float[] toFloatArray() {

		// Each point becomes an x, y, z triple, with point i at indices 3i to 3i+2. Two points
		// give six floats, and an empty list gives an empty array.
		float[] floats = new float[this.points.size() * 3];
		for (int i = 0; i < this.points.size(); ++i) {
			floats[3 * i + 0] = points.get(i).x;
			floats[3 * i + 1] = points.get(i).y;
			floats[3 * i + 2] = points.get(i).z;
		}

		return floats;
	}
}
