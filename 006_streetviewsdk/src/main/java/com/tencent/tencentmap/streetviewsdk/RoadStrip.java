/*
 * Builds a flat textured ribbon on the ground plane that follows a polyline of road points. The
 * constructor maps each point to a 3D vector relative to the origin and keeps its x and z as a 2D
 * path, and smoothPath rounds each interior corner. buildStripVertices then emits a left and a
 * right vertex with matching texture coordinates for every path point, and buildIndices stitches
 * those vertex pairs into triangles. Every strip returns the same texture key and loads the same
 * road image asset on demand.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.tencent.tencentmap.streetviewsdk.data.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class RoadStrip extends TextureStateItem {
    public RoadStrip(ArrayList<Point> roadPoints, double oriX, double oriY) {
        ArrayList<Point3D> stripPoints = new ArrayList<Point3D>(roadPoints.size());
        for (Iterator<Point> i = roadPoints.iterator(); i.hasNext(); ) {
            Point current = i.next();
            Point3D p3 = GeometryUtil.toVector3(current.x, current.y, oriX, oriY);
            stripPoints.add(p3);
        }
        ArrayList<PointF> path = new ArrayList<PointF>();
        for (Iterator<Point3D> i = stripPoints.iterator(); i.hasNext(); ) {
            Point3D current = i.next();
            path.add(new PointF(current.x, current.z));
        }

        // Only the asset's dimensions are read here. They set what fraction of the padded
        // power-of-two texture the image covers, matching the padding done in getTextureBm.
        android.graphics.Point size = AssetImageLoader.getInstance().getAssetSize("street_road.png");

        int bmWidth = size.x, bmHeight = size.y;

        int paddedWidth = GeometryUtil.nextPowerOfTwo(bmWidth), paddedHeight = GeometryUtil.nextPowerOfTwo(bmHeight);

        float uStart = 0.0f;
        float uEnd = (float) bmWidth / paddedWidth;
        float vStart = 0.0f;
        float vEnd = (float) bmHeight / paddedHeight;

        float sinMax = 0.6f;

        // The strip stays flat: newVertex3 gives every vertex y = 0, with path x and z as the
        // ground coordinates.
        LinkedList<PointF> expandedPath = smoothPath(path);

        PointList vertices = new PointList();
        ArrayList<PointF> textureCoordinates = new ArrayList<PointF>();
        // 0.3 is the half width of the strip
        buildStripVertices(expandedPath, 0.3f, vertices, textureCoordinates, uEnd - uStart, vEnd - vStart);

        setVertices(vertices.toFloatArray());

        // Each path point adds two vertices and two texture coordinates, so the coordinate count
        // equals the vertex count that buildIndices needs.
        setIndices(buildIndices(textureCoordinates.size()));

        setTextureCoordinates(toFloatArray(textureCoordinates));
    }

    @Override
    protected boolean onDraw(GL10 gl) {
        return isVisibility();
    }

    @Override
    public void draw(GL10 gl, TextureCache p2sConverter) {
        // Front-face winding is clockwise only while this strip draws; it is then restored to the
        // GL default, counter-clockwise, for other items.
        gl.glFrontFace(GL10.GL_CW);
        super.draw(gl, p2sConverter);
        gl.glFrontFace(GL10.GL_CCW);
    }

    // two triangles for every pair of consecutive vertex pairs
    private static short[] buildIndices(int nn) {
        // The array holds nn*3 entries, but the loop fills (nn/2 - 1)*6 = 3nn - 6 of them; nn = 4
        // gives 2,0,1,1,3,2 and the rest stay 0. Indices are cast to short, so the vertex count
        // must stay within 32767.
        short[] indices = new short[nn * 3];
        int nint = 0;
        for (int i = 0; i < nn - 2; i += 2) {
            indices[nint++] = (short) (i + 2);
            indices[nint++] = (short) i;
            indices[nint++] = (short) (i + 1);
            indices[nint++] = (short) (i + 1);
            indices[nint++] = (short) (i + 3);
            indices[nint++] = (short) (i + 2);
        }
        return indices;
    }

    /**
     * Flattens the points to x,y pairs in list order, the layout passed to setTextureCoordinates.
     */
    private static float[] toFloatArray(ArrayList<PointF> l) {
        int nn = 0;
        float[] f = new float[l.size() * 2];
        for (int i = 0; i < l.size(); i++) {
            PointF current = l.get(i);
            f[nn++] = current.x;
            f[nn++] = current.y;
        }
        return f;
    }

    /**
     * d is the fraction of the way from p1 to p2: 0 returns p1's position, 1 returns p2's, and 0.9
     * lands 90% of the way along.
     */
    private static PointF interpolate(PointF p1, PointF p2, float d) {
        float dx = p2.x - p1.x, dy = p2.y - p1.y;
        return new PointF(p1.x + d * dx, p1.y + d * dy);
    }

    private static void smoothPoints(ArrayList<PointF> l, ArrayList<PointF> lo) {
        // lo is cleared first so callers can pass a reused list. Empty input gives empty output,
        // and one or two points pass through unchanged.
        lo.clear();
        if (l.isEmpty()) {
            return;
        }
        PointF p0 = l.get(0);
        lo.add(p0);
        int size = l.size();
        if (size == 1) {
            return;
        }
        PointF p1 = l.get(1);
        if (size == 2) {
            lo.add(p1);
            return;
        }
        // The output keeps the first and last input points and adds the midpoint of the first two.
        // For each interior point it then adds the weighted average (prev + 6*cur + next)/8,
        // followed by the midpoint of cur and next.
        PointF p = new PointF((p0.x + p1.x) / 2, (p0.y + p1.y) / 2);
        lo.add(p);
        PointF q = p1;
        for (int i = 1; i < size - 1; i++) {
            PointF p2 = l.get(i - 1);
            p1 = l.get(i);
            PointF p3 = l.get(i + 1);
            q = p3;
            float x = (p2.x + 6 * p1.x + p3.x) / 8;
            float y = (p2.y + 6 * p1.y + p3.y) / 8;
            PointF r = new PointF(x, y);
            PointF s = new PointF((p1.x + p3.x) / 2, (p1.y + p3.y) / 2);

            lo.add(r);
            lo.add(s);
        }
        lo.add(q);
    }

    /**
     * Each interior corner p2 is replaced by a short curve through points 10% before and 10% after
     * it, and both end points are kept; the list must be non-empty. Example: for
     * (0,0),(10,0),(10,10), m1 = (9,0) and m2 = (10,1). smoothPoints gives
     * (9,0),(9.5,0),(9.875,0.125),(10,0.5),(10,1), so the output has 7 points.
     */
    private LinkedList<PointF> smoothPath(List<PointF> controlPoints) {
        final float ControlRatio = 0.9f;
        LinkedList<PointF> out = new LinkedList<PointF>();
        out.add(controlPoints.get(0));
        for (int i = 1; i < controlPoints.size() - 1; i++) {
            PointF p1 = controlPoints.get(i - 1);
            PointF p2 = controlPoints.get(i);
            PointF p3 = controlPoints.get(i + 1);

            PointF m1 = interpolate(p1, p2, ControlRatio);
            PointF m2 = interpolate(p2, p3, 0.1f);

            ArrayList<PointF> customList = new ArrayList<PointF>();
            ArrayList<PointF> smoothCustomList = new ArrayList<PointF>();
            customList.add(m1);
            customList.add(p2);
            customList.add(m2);

            smoothPoints(customList, smoothCustomList);

            out.addAll(smoothCustomList);
        }
        out.add(controlPoints.get(controlPoints.size() - 1));
        return out;
    }

    /**
     * With (c, s) as the unit direction and w as the half width passed in sinMax, a point p gets a
     * left vertex at p + w*(-s, c) and a right vertex at p + w*(s, -c). Direction +x at (5,0) with
     * w = 0.3 gives (5,0.3) and (5,-0.3).
     */
    private void buildStripVertices(LinkedList<PointF> path, float sinMax, PointList vertices,
                                    ArrayList<PointF> textureCoordinates, float uWidth, float vWidth) {
        int nn = path.size();

        float ustart = 0.0f, uend = uWidth;
        float vstart = 0.0f, vend = vWidth;
        // Interior point i gets v = i*vWidth/nn, and the ends get 0 and vWidth; nn = 4 gives 0,
        // 0.25, 0.5 and 1 times vWidth.
        float ed = (vend - vstart) / nn;
        // Fewer than two points produce no vertices and no coordinates.
        if (nn <= 1) {
            return;
        }

        PointF p1 = path.getFirst();

        PointF p2 = path.get(1);
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;

        PointF tp = null;

        float d = (float) Math.sqrt(dx * dx + dy * dy);
        float c = dx / d;
        float s = dy / d;

        vertices.addPoint(newVertex3(p1.x - sinMax * s, p1.y + sinMax * c));
        textureCoordinates.add(new PointF(ustart, vstart));
        vertices.addPoint(newVertex3(p1.x + sinMax * s, p1.y - sinMax * c));
        textureCoordinates.add(new PointF(uend, vstart));

        for (int i = 1; i < nn - 1; ++i) {
            p1 = path.get(i - 1);
            tp = path.get(i);
            PointF p3 = path.get(i + 1);
            // Interior points take their direction from the previous point to the next one, so the
            // cross-section leans between the two adjoining segments instead of following only one
            // of them.
            dx = p3.x - p1.x;
            dy = p3.y - p1.y;
            d = (float) Math.sqrt(dx * dx + dy * dy);
            c = dx / d;
            s = dy / d;

            float iv = vstart + i * ed;
            float ix = tp.x - sinMax * s;
            float iy = tp.y + sinMax * c;
            vertices.addPoint(newVertex3(ix, iy));
            float iux = ustart;
            textureCoordinates.add(new PointF(iux, iv));

            ix = tp.x + sinMax * s;
            iy = tp.y - sinMax * c;
            vertices.addPoint(newVertex3(ix, iy));
            iux = uend;
            textureCoordinates.add(new PointF(iux, iv));
        }
        p1 = path.get(nn - 2);
        p2 = path.get(nn - 1);
        dx = p2.x - p1.x;
        dy = p2.y - p1.y;
        d = (float) Math.sqrt(dx * dx + dy * dy);
        c = dx / d;
        s = dy / d;
        vertices.addPoint(newVertex3(p2.x - sinMax * s, p2.y + sinMax * c));
        textureCoordinates.add(new PointF(ustart, vend));

        vertices.addPoint(newVertex3(p2.x + sinMax * s, p2.y - sinMax * c));
        textureCoordinates.add(new PointF(uend, vend));
    }

    private static Point3D newVertex3(float x, float z) {
        return new Point3D(x, 0, z);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The constant key gives every strip the same texture key.
        return "road_texture_id";
    }

    @Override
    protected Bitmap getTextureBm(int nSize) {
        // nSize is not used; the asset is decoded and padded to a power of two, and the unpadded
        // bitmap is recycled.
        Bitmap bm = AssetImageLoader.getInstance().decodeAsset("street_road.png");
        Bitmap obm = BitmapUtils.toPowerOfTwo(bm);
        bm.recycle();
        return obm;
    }

    @Override
    protected boolean canbeTestHint() {
        return false;
    }

}
