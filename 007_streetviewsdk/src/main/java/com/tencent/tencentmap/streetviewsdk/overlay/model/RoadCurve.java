/*
 * Builds and draws a flat, textured ribbon mesh for a road from a polyline of map points. The
 * constructor projects the points, keeps their x and z as a 2D path, rounds each interior corner,
 * and then widens the path into pairs of edge vertices. Triangle indices and texture coordinates
 * are built in step with those vertices and handed to the base class. The texture hooks supply a
 * power-of-two copy of the road image under one fixed key, and draw flips the front-face winding
 * only while the strip is drawn.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.AssetImageLoader;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.Point3D;
import com.tencent.tencentmap.streetviewsdk.PointList;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;
import com.tencent.tencentmap.streetviewsdk.data.Point;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RoadCurve extends TextureStateItem
{
    /**
     * roadPoints must hold at least one point, because subdivideCurve reads its first element; ox
     * and oy are passed with every point to GeometryUtil.toVector3.
     */
    public RoadCurve(String svid, ArrayList<Point> roadPoints, double ox, double oy) {
        ArrayList<Point3D> roadVertexList = projectPoints(ox, oy, roadPoints);

        ArrayList<PointF> points = new ArrayList<PointF>();
        // Only x and z of each projected vertex are kept, and newVertex later puts them back at
        // y=0, so any projected height is dropped.
        for (Point3D v : roadVertexList) { points.add(new PointF(v.x, v.z)); }

        /* 根据纹理长宽，调整映射 */
        android.graphics.Point bmWidHei = AssetImageLoader.getInstance().getAssetSize("street_road.png");
        int srcWid = bmWidHei.x;
        int srcHei = bmWidHei.y;
        int targetWidth = GeometryUtil.nextPowerOfTwo(srcWid);
        int targetHeight = GeometryUtil.nextPowerOfTwo(srcHei);;
        // These scales are the share of the padded power-of-two texture that the image fills; for
        // example, a 100x60 image pads to 128x64 and gives 0.78125 and 0.9375.
        float uScale = (float)srcWid / targetWidth;
        float vScale = (float)srcHei / targetHeight;

        // 路面宽度
        final float ROAD_WIDTH = 0.6f;

        /* 以三个点为头，进行细分路面 */
        buildMesh(points, ROAD_WIDTH, uScale, vScale);
    }

    @Override
    protected boolean onDraw(GL10 gl) {
        // No model transform is applied here, because the vertices are already placed by the
        // projection.
        return isVisibility();
    }

    @Override
    public void draw(GL10 gl, TextureCache textureCache) {
        /** 正反面搞反了 */
        gl.glFrontFace(GL10.GL_CW);
        super.draw(gl, textureCache);
        gl.glFrontFace(GL10.GL_CCW);
    }


    private ArrayList<Point3D> projectPoints(double ox, double oy, ArrayList<Point> mercatorCoords){
        ArrayList<Point3D> vertexList = new ArrayList<Point3D>(mercatorCoords.size());
        /* 坐标投影 */
        for(Point point : mercatorCoords){
            vertexList.add(GeometryUtil.toVector3(point.x, point.y, ox, oy));
        }

        return vertexList;
    }

    /**
     * buildStrip appends vertices and UVs in lockstep, so vertex i, UV i and the indices built
     * from the vertex count all line up.
     */
    private void buildMesh(List<PointF> points, float width, float uScale, float vScale) {
        LinkedList<PointF> curve = subdivideCurve(points);
        PointList outVList = new PointList();
        ArrayList<PointF> outTexList = new ArrayList<PointF>();
        buildStrip(curve, width / 2.0f, outVList, outTexList, uScale, vScale);
        setVertices(outVList.toFloatArray());
        setIndices(buildIndices(outVList.size()));
        setTextureCoordinates(flattenTexCoords(outTexList));
    }

    /**
     * Even and odd vertices are the two road edges; each pair of consecutive rows becomes
     * triangles (i2,i0,i1) and (i1,i3,i2), so 14 vertices give 6 quads and 36 indices, all cast to
     * short.
     */
    private short[] buildIndices(int vSize) {
        short[] indicates = new short[vSize * 3];
        int index = 0;
        for (int vIndex = 0; vIndex < vSize-2; vIndex += 2) {
            short i0 = (short)(vIndex);
            short i1 = (short)(vIndex + 1);
            short i2 = (short)(vIndex + 2);
            short i3 = (short)(vIndex + 3);
            indicates[index++] = i2;
            indicates[index++] = i0;
            indicates[index++] = i1;
            indicates[index++] = i1;
            indicates[index++] = i3;
            indicates[index++] = i2;
        }
        return indicates;
    }

    /**
     * Coordinates are interleaved as u0,v0,u1,v1 in vertex order.
     */
    private float[] flattenTexCoords(ArrayList<PointF> texList){
        float[] texCoordinates = new float[texList.size() * 2];
        int tIndex = 0;
        for (int index = 0; index < texList.size(); ++index){
            PointF uv = texList.get(index);
            texCoordinates[tIndex++] = uv.x;
            texCoordinates[tIndex++] = uv.y;
        }
        return texCoordinates;
    }

    /**
     * Alpha 0 returns left and 1 returns right, so 0.9 lands 90% of the way toward right.
     */
    private PointF interpolate(PointF left, PointF right, float alpha){
        float dx = right.x - left.x;
        float dy = right.y - left.y;
        return new PointF(left.x + alpha * dx, left.y + alpha * dy);
    }

    /* 曲线细分算法（corner cutting），使曲线光滑 */
    private void smoothCurve(ArrayList<PointF> inputCurve, ArrayList<PointF> outputCurve){
        outputCurve.clear();
        if (inputCurve.isEmpty()){
            return;
        }
        PointF pi0 = inputCurve.get(0);
        outputCurve.add(pi0);
        int inputSize = inputCurve.size();
        if (inputSize == 1){
            return;
        }
        PointF pi1 = inputCurve.get(1);
        if (inputSize == 2){
            outputCurve.add(pi1);
            return;
        }
        outputCurve.add(new PointF((pi0.x + pi1.x) / 2.0f, (pi0.y + pi1.y) / 2.0f));
        PointF pi2 = null;
        for (int i = 1; i < inputSize - 1; i++){
            pi0 = inputCurve.get(i - 1);
            pi1 = inputCurve.get(i);
            pi2 = inputCurve.get(i + 1);
            PointF p1 = new PointF((pi0.x + 6.0f * pi1.x + pi2.x) / 8.0f, (pi0.y + 6.0f * pi1.y + pi2.y) / 8.0f);
            PointF p2 = new PointF((pi1.x + pi2.x) / 2.0f, (pi1.y + pi2.y) / 2.0f);
            outputCurve.add(p1);
            outputCurve.add(p2);
        }
        outputCurve.add(pi2);
    }

    /**
     * Around each interior control point, only the last 10% of the incoming segment and the first
     * 10% of the outgoing one are smoothed, so n points give 2+5(n-2) points. For example, the
     * corner (0,0),(1,0),(1,1) yields p01=(0.9,0), p12=(1,0.1) and a smoothed corner at
     * (0.9875,0.0125).
     */
    private LinkedList<PointF> subdivideCurve(List<PointF> control){
        LinkedList<PointF> limit = new LinkedList<PointF>();
        limit.add(control.get(0));
        for (int index = 1; index < control.size() - 1; ++index){
            PointF p0 = control.get(index - 1);
            PointF p1 = control.get(index);
            PointF p2 = control.get(index + 1);
            PointF p01 = interpolate(p0, p1, 0.9f);
            PointF p12 = interpolate(p1, p2, 0.1f);
            ArrayList<PointF> input = new ArrayList<PointF>();
            ArrayList<PointF> out = new ArrayList<PointF>();
            input.add(p01);
            input.add(p1);
            input.add(p12);
            smoothCurve(input, out);
            limit.addAll(out);
        }
        limit.add(control.get(control.size() - 1));
        return limit;
    }

    /**
     * Each curve point gets two vertices at ±radius along a unit normal; the minus side has u=0
     * and the plus side u=uScale, while v runs from 0 to vScale along the curve.
     */
    private void buildStrip(LinkedList<PointF> curve, float radius,
                            PointList outVList, ArrayList<PointF> outTexList,
                            float uScale, float vScale){
        int pointSize = curve.size();
        if (pointSize <= 1) {
            return;
        }

        int index = 0;
        PointF p0 = curve.getFirst();
        PointF p1 = curve.get(1);
        PointF p2 = null;
        // The normal is the segment direction turned a quarter turn, (p1.y-p0.y, p0.x-p1.x), so
        // the end caps sit square to their first and last segments.
        float dx = p1.y - p0.y;
        float dy = p0.x - p1.x;
        float mag = sqrt(dx * dx + dy * dy); /* 法向量 */
        dx /= mag;
        dy /= mag;

        float uStart = 0;
        float vstart = 0;
        float uEnd = uScale;
        float vend = vScale;

        // For 7 points and vScale 0.9375, vdelta is about 0.134, so interior rows get v up to
        // 5*0.134≈0.67 and the last row is set to vScale.
        float vdelta = (vend - vstart) / pointSize;
        Point3D vStart;
        float x, y;
        x = p0.x - radius * dx;
        y = p0.y - radius * dy;
        vStart = newVertex(x, y);
        outVList.addPoint(vStart);
        outTexList.add(new PointF(uStart, vstart));
        x = p0.x + radius * dx;
        y = p0.y + radius * dy;
        vStart = newVertex(x, y);
        outVList.addPoint(vStart);
        outTexList.add(new PointF(uEnd, vstart));

        /* 绘制中间段 */
        for (index = 1; index < pointSize - 1; index++) {
            p0 = curve.get(index - 1);
            p1 = curve.get(index);
            p2 = curve.get(index + 1);
            // The interior normal uses the chord from the previous to the next point, which splits
            // the turn between the two segments.
            dx = p2.y - p0.y;
            dy = p0.x - p2.x;
            mag = sqrt(dx * dx + dy * dy);
            dx /= mag;
            dy /= mag;

            float vx = p1.x - radius * dx;
            float vy = p1.y - radius * dy;
            float u = uStart;
            float v = vstart + index * vdelta;
            Point3D v1 = newVertex(vx, vy);
            outVList.addPoint(v1);
            outTexList.add(new PointF(u, v));
            vx = p1.x + radius * dx;
            vy = p1.y + radius * dy;
            u = uEnd;
            v = vstart + index * vdelta;
            Point3D v2 = newVertex(vx, vy);
            outVList.addPoint(v2);
            outTexList.add(new PointF(u, v));
        }

        /* 绘制末尾 */
        PointF pl0 = curve.get(pointSize - 2);
        PointF pl1 = curve.get(pointSize - 1);
        dx = pl1.y - pl0.y;
        dy = pl0.x - pl1.x;
        mag = sqrt(dx * dx + dy * dy);
        dx /= mag;
        dy /= mag;
        float lx = pl1.x - radius * dx;
        float ly = pl1.y - radius * dy;
        float u = uStart;
        float v = vend;
        Point3D vl1 = newVertex(lx, ly);
        outVList.addPoint(vl1);
        outTexList.add(new PointF(u, v));
        lx = pl1.x + radius * dx;
        ly = pl1.y + radius * dy;
        u = uEnd;
        Point3D vl2 = newVertex(lx, ly);
        outVList.addPoint(vl2);
        outTexList.add(new PointF(u, v));
    }

    private float sqrt(float d){
        return (float) Math.sqrt(d);
    }

    /**
     * The 2D y becomes z, which lays the road in the horizontal plane.
     */
    private Point3D newVertex(float x, float y){
        return new Point3D(x, 0, y);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // Because the key is fixed, every RoadCurve shares one cached texture entry.
        return "road_texture_id";
    }

    @Override
    protected Bitmap getTextureBm(int state) {
        // The image is padded to power-of-two sizes, the same sizes the constructor's UV scales
        // were computed from; the source bitmap is recycled and only the padded copy is returned.
        Bitmap curveTexture = AssetImageLoader.getInstance().decodeAsset("street_road.png");
        Bitmap afterAdaptTex = BitmapUtils.toPowerOfTwo(curveTexture);
        curveTexture.recycle();
        return afterAdaptTex;
    }

    @Override
    protected boolean canbeTestHint() {
        return false;
    }
}
