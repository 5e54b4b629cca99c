/*
 * Holds a triangle in 3D and tests whether a point lies in it by comparing areas computed with
 * Heron's formula.
 */
package com.tencent.tencentmap.streetviewsdk;

public class Triangle {
    private PointList vertices;
    private Point3D corner1;
    private Point3D corner2;
    private Point3D corner3;

    public Triangle() {
        vertices = new PointList();
    }

    public Triangle(Point3D corner1, Point3D corner2, Point3D corner3) {
        this();
        setVertices(corner1, corner2, corner3);
    }

    /**
     * Reads the first nine floats as three x, y, z corners.
     */
    public Triangle(float[] point6) {
        this();
        setVertices(new Point3D(point6[0], point6[1], point6[2]),
                new Point3D(point6[3], point6[4], point6[5]),
                new Point3D(point6[6], point6[7], point6[8])
        );
    }

    /**
     * 判断点是否在三角形内
     */
    public boolean containsPoint(float[] point) {
        // Inside when the three triangles formed with the point sum to this area within an
        // absolute 0.001. E.g. corners (0,0,0), (1,0,0), (0,1,0), area 0.5: point (0.25,0.25,0)
        // gives 0.125 + 0.125 + 0.25 = 0.5, true; (1,1,0) gives 1.5, false.
        Point3D point3D = new Point3D(point[0], point[1], point[2]);
        Triangle t1 = new Triangle(point3D, corner1, corner2);
        Triangle t2 = new Triangle(point3D, corner1, corner3);
        Triangle t3 = new Triangle(point3D, corner2, corner3);
        return Math.abs(area() - (
                t1.area() + t2.area() + t3.area()
        ))
                < 0.001;
    }

    public float[] getVertices() {
        return vertices.toFloatArray();
    }

    private void setVertices(Point3D corner1, Point3D corner2, Point3D corner3) {
        this.corner1 = corner1;
        this.corner2 = corner2;
        this.corner3 = corner3;
        vertices.addPoint(corner1);
        vertices.addPoint(corner2);
        vertices.addPoint(corner3);
    }

    /**
     * 根据海伦公式求得三角形面积
     */
    private float area() {
        float[] a = vertices.toFloatArray();
        float hLine = distance(a[0], a[1], a[2], a[3], a[4], a[5]);
        float sLine = distance(a[3], a[4], a[5], a[6], a[7], a[8]);
        float fLine = distance(a[0], a[1], a[2], a[6], a[7], a[8]);
        float p = (hLine + sLine + fLine) / 2;
        // On a nearly flat triangle, rounding can make the product negative; sqrt then gives NaN,
        // which fails the comparison in containsPoint.
        float area = (float) Math.sqrt(p * (p - hLine) * (p - sLine) * (p - fLine));
        return area;
    }

    /**
     * 计算两点距离
     */
    private float distance(float x1, float y1, float z1, float x2, float y2, float z2) {
        float distance = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2)
                * (z1 - z2));
        return distance;
    }
}
