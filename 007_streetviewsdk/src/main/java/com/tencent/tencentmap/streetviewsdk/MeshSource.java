/*
 * Exposes a mesh as overall bounds plus per-index points, vertex, index, texture-coordinate and
 * normal arrays.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

public interface MeshSource {

    ModelType getBounds();

    int getVertexCount();

    Point getPoint(int index);

    float[] getVertices(int index);

    short[] getIndices(int index);

    float[] getTextureCoords(int index);

    float[] getNormals(int index);
}
