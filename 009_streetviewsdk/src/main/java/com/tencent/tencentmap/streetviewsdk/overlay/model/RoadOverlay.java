/*
 * Builds and draws a flat, textured road ribbon on the ground plane from a polyline of
 * longitude/latitude points. The constructor projects the points relative to a center coordinate
 * and keeps their x and z as a 2D path. buildRoadMesh then rounds each interior corner with
 * expandCorners, offsets both road edges with buildStrip and joins the left/right vertex pairs
 * into triangles with buildIndices. Texture coordinates are scaled to the street_road.png asset's
 * fraction of its next power-of-two size, and getTextureBm passes that same asset through
 * BitmapUtils.toPowerOfTwo. draw switches the front face to clockwise only around the inherited
 * drawing.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.tencent.tencentmap.streetviewsdk.AssetImageLoader;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;
import com.tencent.tencentmap.streetviewsdk.Point3D;
import com.tencent.tencentmap.streetviewsdk.PointList;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.BitmapUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RoadOverlay extends TextureStateItem {

    /**
     * The projected y component is dropped, so x and z become the 2D path and makeVertex later
     * puts the road at height 0. The road is 0.6 units wide, and the u and v maxima are the
     * asset's width and height divided by their next powers of two.
     */
    public RoadOverlay(String iconName, ArrayList<Point> points, double centerLon, double centerLat) {
        ArrayList<Point3D> point3Ds = projectPoints(centerLon, centerLat, points);
        ArrayList<PointF> pointFs = new ArrayList<>();
        for (Point3D point3D : point3Ds) {
            PointF pointF = new PointF(point3D.x, point3D.z);
            pointFs.add(pointF);
        }
        android.graphics.Point assetSize = AssetImageLoader.getInstance().getAssetSize("street_road.png");
        int width = assetSize.x;
        int height = assetSize.y;
        buildRoadMesh(pointFs, 0.6f, (float) width / GeometryUtil.nextPowerOfTwo(width),
                (float) height / GeometryUtil.nextPowerOfTwo(height));
    }


    @Override
    protected boolean onDraw(GL10 gl10) {
        // No model transform is applied here, because the vertices were already projected relative
        // to the center coordinate.
        return isVisibility();
    }


    @Override
    public void draw(GL10 gl10, TextureCache textureCache) {
        // The road strip is wound clockwise; restore the default afterwards
        gl10.glFrontFace(GL10.GL_CW);
        super.draw(gl10, textureCache);
        gl10.glFrontFace(GL10.GL_CCW);
    }

    /**
     * Each point is converted relative to the given center, and input order is kept because it
     * fixes the road's direction and its left and right sides.
     */
    private ArrayList<Point3D> projectPoints(double centerLongitude, double centerLatitude, ArrayList<Point> points) {
        ArrayList<Point3D> point3Ds = new ArrayList<>(points.size());
        for (Point point : points)
            point3Ds.add(GeometryUtil.toVector3(point.x, point.y, centerLongitude, centerLatitude));
        return point3Ds;
    }

    /**
     * f is the full road width and f2/f3 are the u and v maxima. buildStrip emits vertices in
     * left/right pairs, which is the layout buildIndices depends on.
     */
    private void buildRoadMesh(List<PointF> centerPoints, float f, float f2, float f3) {
        LinkedList<PointF> interpolatedPoints = expandCorners(centerPoints);
        PointList vertices = new PointList();
        ArrayList<PointF> textureCoords = new ArrayList<>();
        buildStrip(interpolatedPoints, f / 2, vertices, textureCoords, f2, f3);
        setVertices(vertices.toFloatArray());
        setIndices(buildIndices(vertices.size()));
        setTextureCoordinates(toFloatArray(textureCoords));
    }

    /**
     * Vertices come in pairs (2k left, 2k+1 right), so each step of 2 joins pair k and pair k+1
     * into the triangles (c,a,b) and (b,d,c). With 6 vertices, i takes the values 0 and 2, which
     * fills 12 of the 18 slots and leaves the rest at 0.
     */
    private short[] buildIndices(int vertexCount) {
        short[] indices = new short[vertexCount * 3];
        int index = 0;
        // Two triangles per quad formed by consecutive left/right vertex pairs
        for (int i = 0; i < vertexCount - 2; i += 2) {
            int a = i, b = i + 1, c = i + 2, d = i + 3;
            indices[index++] = (short) c;
            indices[index++] = (short) a;
            indices[index++] = (short) b;
            indices[index++] = (short) b;
            indices[index++] = (short) d;
            indices[index++] = (short) c;
        }
        return indices;
    }

    /**
     * Flattens the points into interleaved x,y values, the layout that setTextureCoordinates
     * receives.
     */
    private float[] toFloatArray(ArrayList<PointF> pointFs) {
        float[] floatArray = new float[pointFs.size() * 2];
        int index = 0;
        for (int i = 0; i < pointFs.size(); i++) {
            PointF pointF = pointFs.get(i);
            floatArray[index++] = pointF.x;
            floatArray[index++] = pointF.y;
        }
        return floatArray;
    }

    /**
     * Linear interpolation: t=0 gives p1, t=1 gives p2, and t=0.9 gives the point 90% of the way
     * along.
     */
    private PointF interpolate(PointF p1, PointF p2, float t) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        return new PointF(p1.x + t * dx, p1.y + t * dy);
    }

    /**
     * Subdivides a polyline. It keeps both endpoints and adds the first segment's midpoint, then
     * for each interior point adds the weighted point (prev + 6·curr + next)/8 and the next
     * segment's midpoint. Empty input gives empty output, and one or two points are copied
     * unchanged. For (0,0),(1,0),(1,1) the output is (0,0),(0.5,0),(0.875,0.125),(1,0.5),(1,1).
     */
    private void smoothPath(ArrayList<PointF> input, ArrayList<PointF> output) {
        output.clear();
        if (input.isEmpty()) return;
        PointF first = input.get(0);
        output.add(first);
        int size = input.size();
        if (size == 1) return;
        PointF second = input.get(1);
        if (size == 2) {
            output.add(second);
            return;
        }
        PointF midPoint = new PointF((first.x + second.x) / 2, (first.y + second.y) / 2);
        output.add(midPoint);

        // The size ≥ 3 check above guarantees the loop runs, so last holds the final input point
        // when it is appended.
        PointF last = null;
        for (int i = 1; i < size - 1; i++) {
            PointF prev = input.get(i - 1);
            PointF curr = input.get(i);
            last = input.get(i + 1);

            PointF smoothMid = new PointF((prev.x + 6 * curr.x + last.x) / 8, (prev.y + 6 * curr.y + last.y) / 8);
            PointF corner = new PointF((curr.x + last.x) / 2, (curr.y + last.y) / 2);

            output.add(smoothMid);
            output.add(corner);
        }
        output.add(last);
    }

    /**
     * Replaces every interior vertex with five points that round the corner. The corner is
     * bracketed at 90% along the incoming segment and 10% along the outgoing one, and those three
     * points are smoothed with smoothPath. For n ≥ 2, n input points give 2 + 5(n-2) output
     * points. The list must not be empty, and a single point appears twice.
     */
    private LinkedList<PointF> expandCorners(List<PointF> centerPoints) {
        LinkedList<PointF> result = new LinkedList<>();
        result.add(centerPoints.get(0));
        for (int i = 1; i < centerPoints.size() - 1; i++) {
            PointF prev = centerPoints.get(i - 1);
            PointF curr = centerPoints.get(i);
            PointF next = centerPoints.get(i + 1);
            PointF mid1 = interpolate(prev, curr, 0.9f);
            PointF mid2 = interpolate(curr, next, 0.1f);
            ArrayList<PointF> three = new ArrayList<>();
            ArrayList<PointF> result2 = new ArrayList<>();
            three.add(mid1);
            three.add(curr);
            three.add(mid2);
            smoothPath(three, result2);
            result.addAll(result2);
        }
        result.add(centerPoints.get(centerPoints.size() - 1));
        return result;
    }

    /**
     * Offsets each path point sideways by halfWidth to make a left vertex with u=0 and a right
     * vertex with u1, while v grows along the path. The sideways direction is the path direction
     * turned 90°. For a step from (0,0) to (1,0) the normal is (0,-1), so with halfWidth 0.3 the
     * left vertex is (0,0.3) and the right one is (0,-0.3). Consecutive points must differ, or the
     * zero length turns the coordinates into NaN.
     */
    private void buildStrip(LinkedList<PointF> points, float halfWidth, PointList vertexList, ArrayList<PointF> texCoords, float u1, float v1) {
        int count = points.size();
        if (count <= 1) return;
        float u0 = 0.0f, v0 = 0.0f;
        float stepV = (v1 - v0) / count;
        PointF start = points.getFirst();
        PointF second = points.get(1);
        // Unit normal of the path direction, used to offset both road edges
        float dx = second.y - start.y;
        float dz = start.x - second.x;
        float len = squareRoot(dx * dx + dz * dz);
        dx /= len;
        dz /= len;
        vertexList.addPoint(makeVertex(start.x - halfWidth * dx, start.y - halfWidth * dz));
        texCoords.add(new PointF(u0, v0));

        vertexList.addPoint(makeVertex(start.x + halfWidth * dx, start.y + halfWidth * dz));
        texCoords.add(new PointF(u1, v0));
        // Interior points take their normal from the chord prev→next, so at a bend the edge offset
        // follows the averaged direction rather than either segment alone.
        for (int i = 1; i < count - 1; i++) {
            PointF prev = points.get(i - 1);
            PointF curr = points.get(i);
            PointF next = points.get(i + 1);

            float ax = next.y - prev.y;
            float az = prev.x - next.x;
            float aLen = squareRoot(ax * ax + az * az);
            ax /= aLen;
            az /= aLen;
            // v advances by v1/count per point, so the last interior pair sits at
            // (count-2)/count·v1 and the end pair then jumps to v1.
            float tempV = v0 + i * stepV;
            float x1L = curr.x - halfWidth * ax;
            float z1L = curr.y - halfWidth * az;
            vertexList.addPoint(makeVertex(x1L, z1L));
            texCoords.add(new PointF(u0, tempV));
            float x2L = curr.x + halfWidth * ax;
            float z2L = curr.y + halfWidth * az;
            vertexList.addPoint(makeVertex(x2L, z2L));
            texCoords.add(new PointF(u1, tempV));
        }

        // The end pair uses only the final segment's direction, mirroring how the start pair uses
        // the first segment.
        PointF lastMinusOne = points.get(count - 2);
        PointF lastPoint = points.get(count - 1);
        float x1 = lastPoint.y - lastMinusOne.y;
        float z1 = lastMinusOne.x - lastPoint.x;
        float len1 = squareRoot(x1 * x1 + z1 * z1);
        x1 /= len1;
        z1 /= len1;
        vertexList.addPoint(makeVertex(lastPoint.x - halfWidth * x1, lastPoint.y - halfWidth * z1));
        texCoords.add(new PointF(u0, v1));
        vertexList.addPoint(makeVertex(lastPoint.x + halfWidth * x1, lastPoint.y + halfWidth * z1));
        texCoords.add(new PointF(u1, v1));

    }

    private float squareRoot(float value) {
        return (float) Math.sqrt(value);
    }

    /**
     * The 2D y becomes the 3D z, which puts every road vertex on the y = 0 plane.
     */
    private Point3D makeVertex(float x, float y) {
        return new Point3D(x, 0.0f, y);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // Fixed identifier that is the same for every RoadOverlay instance.
        return "road_texture_id";
    }

    @Override
    protected Bitmap getTextureBm(int windowId) {
        // The decoded asset is recycled after BitmapUtils.toPowerOfTwo has produced the bitmap
        // that is returned.
        Bitmap assetBm = AssetImageLoader.getInstance().decodeAsset("street_road.png");
        Bitmap bitmap = BitmapUtils.toPowerOfTwo(assetBm);
        assetBm.recycle();
        return bitmap;
    }

    @Override
    protected boolean canbeTestHint() {
        return false;
    }


}
