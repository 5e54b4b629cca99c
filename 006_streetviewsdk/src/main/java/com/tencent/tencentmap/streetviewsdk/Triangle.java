/*
 * A triangle in 3D space. It keeps its three Point3 vertices both as fields and in a PointList,
 * and area() flattens that list and applies Heron's formula to the three side lengths.
 */
package com.tencent.tencentmap.streetviewsdk;

/**
 * 3D空间三角形类，提供3个顶点
 *
 */
public final class Triangle {
    /**
     * 第一个点
     */
    public Point3 vertexA;
    /**
     * 第二个点
     */
    public Point3 vertexB;
    /**
     * 第三个点
     */
    public Point3 vertexC;
    /**
     * 使用顶点列表
     */
    PointList vertexList;

    /**
     * 默认构造方法
     */
    public Triangle() {
        // Every constructor runs this first so that vertexList exists before setVertices appends
        // to it. With this constructor alone the list stays empty, and area() then indexes past
        // the end of an empty array.
        vertexList = new PointList();
    }

    /**
     * @param a 第一个三角形顶点
     * @param b 第二个三角形顶点
     * @param c 第三个三角形顶点
     */
    public Triangle(Point3 a, Point3 b, Point3 c) {
        this();
        setVertices(a, b, c);
    }

    /**
     * @param coords 顶点坐标数组，只使用前9个元素
     */
    public Triangle(float[] coords) {
        this();
        // coords needs at least nine elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        setVertices(
                new Point3(coords[0], coords[1], coords[2]),
                new Point3(coords[3], coords[4], coords[5]),
                new Point3(coords[6], coords[7], coords[8]));
    }

    /**
     * 设置三角形顶点
     *
     * @param a 第一个顶点
     * @param b 第二个顶点
     * @param c 第三个顶点
     */
    private void setVertices(Point3 a, Point3 b, Point3 c) {
        this.vertexA = a;
        this.vertexB = b;
        this.vertexC = c;
        // The points are appended rather than replaced, so each constructor leaves exactly three
        // points in the list.
        this.vertexList.addPoint(a);
        this.vertexList.addPoint(b);
        this.vertexList.addPoint(c);
    }

    /**
     * 返回三角形面积
     *
     * @return 三角形面积
     */
    public float area() {
        float[] coords = vertexList.toFloatArray();
        float ab = distance(coords[0], coords[1], coords[2], coords[3],
                coords[4], coords[5]);
        float bc = distance(coords[3], coords[4], coords[5], coords[6],
                coords[7], coords[8]);
        float ca = distance(coords[0], coords[1], coords[2], coords[6],
                coords[7], coords[8]);


        // Half the perimeter, s. Area = sqrt(s(s-a)(s-b)(s-c)). For sides 3, 4 and 5, s = 6 and
        // the area is sqrt(6*3*2*1) = 6. For collinear points the product is 0, or slightly
        // negative from rounding, which gives NaN.
        float abc_half = (ab + bc + ca) / 2;

        return (float) Math.sqrt(abc_half * (abc_half - ab) * (abc_half - bc)
                * (abc_half - ca));

    }

    /**
     * The straight-line Euclidean distance between two 3D points.
     */
    private static float distance(float Ax0, float Ay0, float Az0,
                                  float Ax1, float Ay1, float Az1) {
        return (float) Math.sqrt((Ax0 - Ax1) * (Ax0 - Ax1) + (Ay0 - Ay1)
                * (Ay0 - Ay1) + (Az0 - Az1) * (Az0 - Az1));
    }
}
