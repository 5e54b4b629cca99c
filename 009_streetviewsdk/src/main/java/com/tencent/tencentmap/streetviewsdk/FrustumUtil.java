/*
 * Tests whether a set of points may be visible by checking them against six view-frustum planes.
 * extractFrustumPlanes derives those planes from a combined clip matrix and normalizes them.
 * Callers extract the planes once and then call isVisible for each point set. Planes come back in
 * the order right, left, bottom, top, far, near. Each plane holds (a, b, c, d), and a·x + b·y +
 * c·z + d is positive on its inner side.
 */
package com.tencent.tencentmap.streetviewsdk;

public class FrustumUtil {
    /**
     * 判断点集是否位于视锥体内
     * 
     */
    public static boolean isVisible(float[][] frustumPlanes, float[] points) {
        return isBoxInFrustum(frustumPlanes, points);
    }

    /**
     * Rejects the points only when, for one plane, every point has distance ≤ 0. A set whose
     * points lie outside different planes still passes, so the test can answer visible for points
     * that are not. An empty array returns false at the first plane.
     */
    private static boolean isBoxInFrustum(float[][] frustumPlanes, float[] corners) {
        // Points are packed as x, y, z triples; any elements beyond the last full triple are
        // ignored.
        int count = corners.length / 3;
        for (int p = 0; p < 6; p++) {
            int i;
            for (i = 0; i < count; i++) {
                int index = 3 * i; // point index for corner
                float distance = frustumPlanes[p][0] * corners[index++] + frustumPlanes[p][1] * corners[index++]
                        + frustumPlanes[p][2] * corners[index++] + frustumPlanes[p][3];
                // One point on the inner side is enough to keep this plane from rejecting the set.
                if (distance > 0)
                    break;
            }
            // 所有点都在该平面外侧
            if (i == count)
                return false;
        }
        return true;
    }

    public static float[][] extractFrustumPlanes(float[] clip) {
        // clip is read as a column-major 4×4 array, so clip[3], clip[7], clip[11] and clip[15]
        // form the fourth row. Each plane is that row plus or minus another row. With an identity
        // matrix the right plane is (−1, 0, 0, 1): x = 0.5 gives 0.5 (inside) and x = 2 gives −1
        // (outside).
        float[][] frustumPlanes = new float[6][4];
        // right clipping plane
        frustumPlanes[0][0] = clip[3] - clip[0];
        frustumPlanes[0][1] = clip[7] - clip[4];
        frustumPlanes[0][2] = clip[11] - clip[8];
        frustumPlanes[0][3] = clip[15] - clip[12];
        // Dividing all four terms by the normal's length turns the sums in isBoxInFrustum into
        // Euclidean distances in the matrix's input space. A zero-length normal yields infinite or
        // NaN values.
        double d = Math.sqrt(frustumPlanes[0][0] * frustumPlanes[0][0] + frustumPlanes[0][1] * frustumPlanes[0][1]
                + frustumPlanes[0][2] * frustumPlanes[0][2]);// 正规化
        frustumPlanes[0][0] /= d;
        frustumPlanes[0][1] /= d;
        frustumPlanes[0][2] /= d;
        frustumPlanes[0][3] /= d;
        // left clipping plane
        frustumPlanes[1][0] = clip[3] + clip[0];
        frustumPlanes[1][1] = clip[7] + clip[4];
        frustumPlanes[1][2] = clip[11] + clip[8];
        frustumPlanes[1][3] = clip[15] + clip[12];
        d = Math.sqrt(frustumPlanes[1][0] * frustumPlanes[1][0] + frustumPlanes[1][1] * frustumPlanes[1][1]
                + frustumPlanes[1][2] * frustumPlanes[1][2]);// 正规化
        frustumPlanes[1][0] /= d;
        frustumPlanes[1][1] /= d;
        frustumPlanes[1][2] /= d;
        frustumPlanes[1][3] /= d;
        // bottom clipping plane
        frustumPlanes[2][0] = clip[3] + clip[1];
        frustumPlanes[2][1] = clip[7] + clip[5];
        frustumPlanes[2][2] = clip[11] + clip[9];
        frustumPlanes[2][3] = clip[15] + clip[13];
        d = Math.sqrt(frustumPlanes[2][0] * frustumPlanes[2][0] + frustumPlanes[2][1] * frustumPlanes[2][1]
                + frustumPlanes[2][2] * frustumPlanes[2][2]);// 正规化
        frustumPlanes[2][0] /= d;
        frustumPlanes[2][1] /= d;
        frustumPlanes[2][2] /= d;
        frustumPlanes[2][3] /= d;

        // top clipping plane
        frustumPlanes[3][0] = clip[3] - clip[1];
        frustumPlanes[3][1] = clip[7] - clip[5];
        frustumPlanes[3][2] = clip[11] - clip[9];
        frustumPlanes[3][3] = clip[15] - clip[13];
        d = Math.sqrt(frustumPlanes[3][0] * frustumPlanes[3][0] + frustumPlanes[3][1] * frustumPlanes[3][1]
                + frustumPlanes[3][2] * frustumPlanes[3][2]);// 正规化
        frustumPlanes[3][0] /= d;
        frustumPlanes[3][1] /= d;
        frustumPlanes[3][2] /= d;
        frustumPlanes[3][3] /= d;

        // far clipping plane
        frustumPlanes[4][0] = clip[3] - clip[2];
        frustumPlanes[4][1] = clip[7] - clip[6];
        frustumPlanes[4][2] = clip[11] - clip[10];
        frustumPlanes[4][3] = clip[15] - clip[14];
        d = Math.sqrt(frustumPlanes[4][0] * frustumPlanes[4][0] + frustumPlanes[4][1] * frustumPlanes[4][1]
                + frustumPlanes[4][2] * frustumPlanes[4][2]);// 正规化
        frustumPlanes[4][0] /= d;
        frustumPlanes[4][1] /= d;
        frustumPlanes[4][2] /= d;
        frustumPlanes[4][3] /= d;

        // near clipping plane
        frustumPlanes[5][0] = clip[3] + clip[2];
        frustumPlanes[5][1] = clip[7] + clip[6];
        frustumPlanes[5][2] = clip[11] + clip[10];
        frustumPlanes[5][3] = clip[15] + clip[14];
        d = Math.sqrt(frustumPlanes[5][0] * frustumPlanes[5][0] + frustumPlanes[5][1] * frustumPlanes[5][1]
                + frustumPlanes[5][2] * frustumPlanes[5][2]);// 正规化
        frustumPlanes[5][0] /= d;
        frustumPlanes[5][1] /= d;
        frustumPlanes[5][2] /= d;
        frustumPlanes[5][3] /= d;
        return frustumPlanes;
    }
}
