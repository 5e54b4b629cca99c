/*
 * Ordered list of points that can be flattened into a packed x, y, z float array, without w.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;

public class PointList {

	private ArrayList <Point3D> points;
	
	public PointList(){
		points = new ArrayList<Point3D>();
	}
	
	public Point3D getPoint(int i){
		return points.get(i);
	}
	
	public void addPoint(Point3D p){
		points.add(p);
	}
	
	public int size(){
		return points.size();
	}
	
	public float[] toFloatArray(){
		// Three floats per point in list order, so point i starts at index 3i: two points give six
		// values.
		float []pointBuffer = new float[points.size()*3];
		for (int i =0;i<points.size();i++){
			pointBuffer[i*3 + 0] = points.get(i).x;
			pointBuffer[i*3 + 1] = points.get(i).y;
			pointBuffer[i*3 + 2] = points.get(i).z;
		}
		return pointBuffer;
	}
}
