/*
 * Geometry helpers for the street view renderer: planar angles and distances, a compass label from
 * yaw, and screen picking. Picking unprojects a touch point at near and far depth to form a ray.
 * It then meets that ray with the triangle's plane, using a cross-product normal, and hands the
 * hit point to Triangle for the inside test. unProject flips window y against the viewport height,
 * so callers pass top-down screen coordinates. readPixels and nextPowerOfTwo support copying the
 * framebuffer into a power-of-two texture.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.GLU;
import android.opengl.Matrix;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GeometryUtil {

    private static final String[] directionNames = new String[] { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

    /**
     * Returns one of eight 45-degree sector labels. Sector i spans [45i-22, 45i+23), because the
     * half width is integer-divided to 22. For example, yaw 100 lands in sector 2 (68 to 113), and
     * yaw -10 first becomes 350.
     */
    public static String getCompassDirection(float yaw) {
        if (yaw < 0) {
            yaw += 360;
        }
        final int DIRECTION_PER_ANGLE = 45;
        final float HALF_DIRECTION_PER_ANGLE = DIRECTION_PER_ANGLE / 2;
        for (int i = 0; i < directionNames.length; i++) {
            float frontAngle = i * DIRECTION_PER_ANGLE - HALF_DIRECTION_PER_ANGLE;
            float backAngle = frontAngle + DIRECTION_PER_ANGLE;
            if (yaw < backAngle && yaw >= frontAngle) {
                return directionNames[i];
            }
        }
        // Yaw from 338 up to 360 matches no sector and falls back to the first label, the same one
        // as sector 0.
        return directionNames[0];
    }

    /**
     * Folds the input into [0, 270]: 300 becomes 60, and -100 becomes 100 once the sign is
     * dropped.
     */
    public static double foldAngle(double src) {
        src %= 360;
        src = Math.abs(src);
        if (src > 270) {
            src = 360 - src;
        }
        return src;
    }

    /**
     * The returned buffer is sized w*h and positioned at 0; each pixel's four RGBA bytes land in
     * one int.
     */
    public static IntBuffer readPixels(GL10 gl, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        return buffer;
    }

    /**
     * The loop starts from 2<<1, so the smallest result is 4. For 5 it tries 4 then 8 and returns
     * 8; for 720 it returns 1024.
     */
    public static int nextPowerOfTwo(float src) {
        int srcInt = (int) Math.ceil(src);
        int pow = 1;
        int target = 0;
        do {
            target = 2 << pow++;
        } while(target < srcInt);
        return target;
    }

    /**
     * Turns a planar offset from origin (ox, oy) into a 3D point on the y=0 plane, with planar y
     * mapped to negative z.
     */
    public static Point3D toVector3(double x, double y, double ox, double oy) {
        float offsetX = (float) (x - ox);
        float offsetY = (float) (y - oy);
        return new Point3D(offsetX, 0, -offsetY);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        double offsetX = x1 - x2;
        double offsetY = y1 - y2;
        double distance = Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2));
        return distance;
    }

    /**
     * Angle measured clockwise from +y, in degrees up to 360: (1,1) gives 45, (1,-1) gives 135,
     * (-1,-1) gives 225 and (-1,1) gives 315. A pure +y offset falls to the last branch and gives
     * 360 rather than 0.
     */
    public static double bearingDegrees(double x1, double y1, double x2, double y2) {
        double deltaX = x2 - x1;
        double deltaY = y2 - y1;
        // Only the magnitude of atan is used below; the signs of the deltas choose the quadrant.
        double angle = Math.atan(deltaY / deltaX);

        if (deltaX > 0 && deltaY > 0) { // [0, PI/2]
            angle = Math.PI / 2 - Math.abs(angle);
        } else if (deltaX >= 0 && deltaY <= 0) { // [PI/2, PI]
            angle = Math.PI / 2 + Math.abs(angle);
        } else if (deltaX <= 0 && deltaY <= 0) { // [PI, 3PI/2]
            angle = Math.PI * 3 / 2 - Math.abs(angle);
        } else { // [3PI/2, 2PI]
            angle = Math.PI * 3 / 2 + Math.abs(angle);
        }

        return angle * 180 / Math.PI;
    }

    /**
     * Same clockwise-from-+y convention as bearingDegrees, but computed with asin, so the
     * west-north quadrant comes out negative. For example, (-1,1) gives -45 where bearingDegrees
     * gives 315, while (-1,-1) still gives 225.
     */
    public static double yawDegrees(double x1, double y1, double x2, double y2) {
        double len = distance(x1, y1, x2, y2);
        double deltaX = x2 - x1;
        double angle = Math.asin(deltaX / len);
        if (y2 - y1 < 0) {
            angle = Math.PI - angle;
        }
        return angle / Math.PI * 180;
    }

    /**
     * triangle holds three xyz vertices (9 floats). The ray is built with an identity model
     * matrix, so the triangle coordinates are taken as already being in eye space.
     */
    public static boolean hitTestTriangle(float x, float y, float[] triangle, float[] projectionMatrix, int[] viewport) {
        Vector3 triangleNormal = triangleNormal(triangle);
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        float[] r1 = unProject(x, y, 0f, modelMatrix, projectionMatrix, viewport);
        float[] r2 = unProject(x, y, 1f, modelMatrix, projectionMatrix, viewport);
        // Only x, y and z are divided by w, which turns the homogeneous results into points; w
        // itself stays unchanged.
        for(int index = 0; index < 3; index++){
            r1[index] /= r1[3];
            r2[index] /= r2[3];
        }

        // 屏幕点对应的射线方向
        Vector3 rayVector = new Vector3(r2[0] - r1[0], r2[1] - r1[1], r2[2] - r1[2]);
        float[] intersectPoint = linePlaneIntersection(
                triangleNormal.toArray(),
                new float[] {
                        triangle[0], triangle[1], triangle[2]
                },
                rayVector.toArray(),
                new float[] {
                        r1[0], r1[1], r1[2]
                });

        // A ray parallel to the triangle's plane produces no hit.
        if (intersectPoint == null) {
            return false;
        }
        return containsPoint(intersectPoint, triangle);
    }

    /**
     * Same near-to-far ray construction as hitTestTriangle, but with a caller-supplied model
     * matrix. The vector is not normalized and points from the near plane into the scene.
     */
    public static Vector3 screenRay(float winx, float winy, float[] modelMatrix, float[] projectionMatrix, int[] viewport) {
        float[] r1 = unProject(winx, winy, 0f, modelMatrix, projectionMatrix, viewport);
        float[] r2 = unProject(winx, winy, 1f, modelMatrix, projectionMatrix, viewport);
        for (int index = 0; index < 3; index++) {
            r1[index] /= r1[3];
            r2[index] /= r2[3];
        }
        Vector3 rayVector = new Vector3(r2[0] - r1[0], r2[1] - r1[1], r2[2] - r1[2]);
        return rayVector;
    }

    /**
     * Window y is flipped against the viewport height because screen y grows downward while GL
     * window y grows upward. If gluUnProject fails, for example on a singular matrix, this throws.
     */
    public static float[] unProject(float x, float y, float z, float[] modelMatrix, float[] projectionMatrix, int[] viewport) {
        float[] vertex3D = new float[4];
        int result = GLU.gluUnProject(x, viewport[3] - y, z, modelMatrix, 0, projectionMatrix, 0, viewport, 0, vertex3D, 0);
        if (result != 1) {
            throw new RuntimeException("unProject fail");
        }
        return vertex3D;
    }

    /**
     * Cross product of the edges v1→v2 and v1→v3. The result is not normalized, and its sign
     * follows the vertex winding.
     */
    private static Vector3 triangleNormal(float[] triangle){
        float x1 = triangle[0];
        float y1 = triangle[1];
        float z1 = triangle[2];
        float x2 = triangle[3];
        float y2 = triangle[4];
        float z2 = triangle[5];
        float x3 = triangle[6];
        float y3 = triangle[7];
        float z3 = triangle[8];

        float[] normal = new float[3];
        float[] vect1 = new float[3];
        float[] vect2 = new float[3];
        vect1[0] = x2 - x1;
        vect1[1] = y2 - y1;
        vect1[2] = z2 - z1;

        vect2[0] = x3 - x1;
        vect2[1] = y3 - y1;
        vect2[2] = z3 - z1;
        normal[0] = vect1[1] * vect2[2] - vect1[2] * vect2[1];
        normal[1] = vect1[2] * vect2[0] - vect1[0] * vect2[2];
        normal[2] = vect1[0] * vect2[1] - vect1[1] * vect2[0];
        return new Vector3(normal[0], normal[1], normal[2]);
    }

    private static boolean containsPoint(float[] vertex, float[] triangle){
        Triangle tri = new Triangle(triangle);
        return tri.containsPoint(vertex);
    }

    // 求直线与平面的交点，平行时返回null
    public static float[] linePlaneIntersection(float[] planeVector, float[] planePoint, float[] lineVector, float[] linePoint) {
        float[] returnResult = new float[3];
        float vp1 = planeVector[0]; 
        float vp2 = planeVector[1]; 
        float vp3 = planeVector[2]; 
        float n1 = planePoint[0]; 
        float n2 = planePoint[1]; 
        float n3 = planePoint[2];
        float v1 = lineVector[0]; 
        float v2 = lineVector[1]; 
        float v3 = lineVector[2];
        float m1 = linePoint[0]; 
        float m2 = linePoint[1]; 
        float m3 = linePoint[2];
        // Dot product of line direction and plane normal; t then solves (M + tV - N)·P = 0.
        // Example: a plane with normal (0,0,1) through (0,0,-5), and a line from the origin along
        // (0,0,-1), give vpt -1, t 5 and point (0,0,-5).
        float vpt = v1 * vp1 + v2 * vp2 + v3 * vp3;
        // Only an exact zero counts as parallel; nearly parallel lines give a very large t.
        if (vpt == 0) {
            returnResult = null;
        } else {
            float t = ((n1 - m1) * vp1 + (n2 - m2) * vp2 + (n3 - m3) * vp3) / vpt;
            returnResult[0] = m1 + v1 * t;
            returnResult[1] = m2 + v2 * t;
            returnResult[2] = m3 + v3 * t;
        }
        return returnResult;
    }
}
