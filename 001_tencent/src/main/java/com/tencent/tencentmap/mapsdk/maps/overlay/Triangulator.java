package com.tencent.tencentmap.mapsdk.maps.overlay;

import earcut4j.Earcut;

import java.util.List;

/**
 * Cuts a simple polygon into triangles (ear clipping, by earcut4j) for GL_TRIANGLES.
 */
public class Triangulator {

    /**
     * Takes the corners as x, y pairs and gives the triangles' corners, three x, y pairs each;
     * nothing for fewer than three corners.
     */
    public float[] triangulate(float[] xy) {
        double[] corners = new double[xy.length];
        for (int i = 0; i < xy.length; i++) {
            corners[i] = xy[i];
        }
        List<Integer> indexes = Earcut.earcut(corners, null, 2);
        float[] triangles = new float[indexes.size() * 2];
        for (int i = 0; i < indexes.size(); i++) {
            triangles[i * 2] = xy[indexes.get(i) * 2];
            triangles[i * 2 + 1] = xy[indexes.get(i) * 2 + 1];
        }
        return triangles;
    }
}
