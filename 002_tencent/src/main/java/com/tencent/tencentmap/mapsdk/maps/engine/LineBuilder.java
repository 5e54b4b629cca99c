/*
 * Turns a PolylineOverlay into a native line. The overlay's points are projected to screen
 * coordinates, and its segment start indices and colours are packed into one byte record per
 * segment. Both go to the map engine, which returns the line id. The class also builds a shared
 * float buffer of unit-circle vertices when it is first loaded.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Point;

import com.tencent.map.lib.gl.GlUtil;
import com.tencent.map.lib.gl.JNI;
import com.tencent.map.lib.gl.TextureCache;
import com.tencent.tencentmap.mapsdk.maps.overlay.CoordConverter;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapContext;
import com.tencent.tencentmap.mapsdk.maps.overlay.PolylineOverlay;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Builds the native line from a PolylineOverlay. Owns a circle vertex buffer shared by all instances.
 */
public class LineBuilder
{
    private GL10 gl;
    private MapContext mapContext;
    private TextureCache textureCache;
    private static FloatBuffer circleBuffer;

    static
    {
        // Centre point followed by 61 points around the unit circle in steps of PI / 30.
        float[] vertices = new float[124];
        vertices[0] = 0.0F;
        vertices[1] = 0.0F;
        for (int i = 1; i <= 61; i++) {
            int index = i * 2;
            double angle = (i - 1) * 0.10471975511965977D;
            vertices[index] = ((float)Math.cos(angle));
            vertices[(index + 1)] = ((float)Math.sin(angle));
        }
        circleBuffer = GlUtil.makeFloatBuffer(vertices);
    }

    LineBuilder(MapContext context, TextureCache cache)
    {
        mapContext = context;
        textureCache = cache;
    }

    void setGl(GL10 gl10)
    {
        gl = gl10;
    }

    public long buildLine(PolylineOverlay data)
    {
        ArrayList<GeoPoint> points = data.getPoints();
        int pointCount = points.size();
        int[] points_id = data.getSegmentStarts();
        int[] points_color = data.getSegmentColors();
        // Only index/colour pairs present in both arrays form segments; at least one pair is
        // required, since the closing segment below reads index k - 1.
        int k = Math.min(points_id.length, points_color.length);

        int[] xs = new int[pointCount];
        int[] ys = new int[pointCount];
        byte[][] seg = new byte[k][];

        // Each segment runs from its own start index to the next one's. For 10 points with starts
        // {0, 4, 7} this yields [0,4] and [4,7], and the closing segment below adds [7,9].
        for (int i = 0; i < k - 1; i++)
        {
            JNI.LineSegmentInfo segment = new JNI.LineSegmentInfo();
            segment.startIndex = points_id[i];
            segment.endIndex = points_id[(i + 1)];
            segment.color = points_color[i];
            segment.style = 0;
            segment.label = "";
            seg[i] = segment.toBytes();
        }
        JNI.LineSegmentInfo lastSegment = new JNI.LineSegmentInfo();
        lastSegment.startIndex = points_id[(k - 1)];
        lastSegment.endIndex = (pointCount - 1);
        lastSegment.color = points_color[(k - 1)];
        lastSegment.style = 0;
        lastSegment.label = "";
        seg[(k - 1)] = lastSegment.toBytes();
        for (int j = 0; j < pointCount; j++)
        {
            Point pt = CoordConverter.toScreenPoint(points.get(j));
            xs[j] = pt.x;
            ys[j] = pt.y;
        }
        // The result is the engine's line id, which is 0 when the engine has no native handle.
        return mapContext.getEngine().createLine(xs, ys, pointCount, seg, k, data.getWidth(), data.getOrder());
    }
}
