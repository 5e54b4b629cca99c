/*
 * Supplies geometry per face: a count, and for each index its vertices, indices, size and normals,
 * plus texture coordinates and the projection type.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Point;

public abstract interface MeshSource {
    public abstract int getFaceCount();

    public abstract float[] getVertexData(int facesIndex);

    public abstract short[] getIndexData(int facesIndex);

    public abstract float[] getTextureCoords();

    public abstract Point getFaceSize(int facesIndex);

    public abstract float[] getFaceNormals(int facesIndex);

    public abstract ProjectionType getProjectionType();
}
