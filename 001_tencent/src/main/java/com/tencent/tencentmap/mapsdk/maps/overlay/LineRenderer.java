/*
 * Turns a polyline overlay into a native line handle: it packs each colored segment into a byte
 * record, converts every geographic point to screen coordinates, and hands both arrays to the map
 * engine's createLine. A static unit-circle triangle fan is built once per class load and shared
 * as a vertex buffer.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Point;

import com.tencent.map.lib.gl.GlUtil;
import com.tencent.map.lib.gl.JNI;
import com.tencent.map.lib.gl.TextureCache;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class LineRenderer {
    public static FloatBuffer circleVertices;
    private MapContext mapContext;
    private GL10 gl;
    private TextureCache textureCache;

    // Unit circle as a triangle fan: the center followed by 61 rim points in 6 degree steps
    static {
        float[] circle = new float[124];
        circle[0] = 0.0f;
        circle[1] = 0.0f;
        for (int idx = 1; idx <= 61; idx++) {
            // The angle step is 2*pi/60; rim point 61 reaches 360 degrees and repeats rim point 1,
            // closing the fan, and 2 + 61*2 = 124 floats fills the array.
            circle[idx * 2] = (float) Math.cos(((double) (idx - 1)) * 0.10471975511965977d);
            circle[(idx * 2) + 1] = (float) Math.sin(((double) (idx - 1)) * 0.10471975511965977d);
        }
        circleVertices = GlUtil.makeFloatBuffer(circle);
    }

    LineRenderer(MapContext mapContext, TextureCache lineTextureCache) {
        this.mapContext = mapContext;
        this.textureCache = lineTextureCache;
    }

    void setGl(GL10 gl) {
        this.gl = gl;
    }

    public long createLineHandle(PolylineOverlay line) {
        ArrayList<GeoPoint> geoPoints = line.getPoints();
        int pointCount = geoPoints.size();
        int[] priboutlineIndices = line.getSegmentStarts();
        int[] pribcolorIndices = line.getSegmentColors();
        // Segment count is the shorter of the two arrays, so extra starts or colors are ignored;
        // at least one entry in each is required, since index segCount - 1 is read below.
        int segCount = priboutlineIndices.length < pribcolorIndices.length ? priboutlineIndices.length : pribcolorIndices.length;
        int[] xs = new int[pointCount];
        int[] ys = new int[pointCount];
        byte[][] attris = new byte[segCount][];
        // Example: starts {0, 5}, colors {c0, c1} and 10 points give segments 0..5 in c0 here and
        // 5..9 in c1 below; adjacent segments share their boundary point.
        for (int ix = 0; ix < segCount - 1; ix++) {
            JNI.LineSegmentInfo attriInfo = new JNI.LineSegmentInfo();
            attriInfo.startIndex = priboutlineIndices[ix];
            attriInfo.endIndex = priboutlineIndices[ix + 1];
            attriInfo.color = pribcolorIndices[ix];
            attriInfo.style = 0;
            attriInfo.label = "";
            attris[ix] = attriInfo.toBytes();
        }
        // The last segment runs to the final point of the line
        JNI.LineSegmentInfo attriInfo = new JNI.LineSegmentInfo();
        attriInfo.startIndex = priboutlineIndices[segCount - 1];
        attriInfo.endIndex = pointCount - 1;
        attriInfo.color = pribcolorIndices[segCount - 1];
        attriInfo.style = 0;
        attriInfo.label = "";
        attris[segCount - 1] = attriInfo.toBytes();
        for (int p = 0; p < pointCount; p++) {
            Point point = CoordConverter.toScreenPoint(geoPoints.get(p));
            xs[p] = point.x;
            ys[p] = point.y;
        }
        return this.mapContext.getEngine().createLine(xs, ys, pointCount, attris, segCount, line.getWidth(), line.getOrder());
    }
}
