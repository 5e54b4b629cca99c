/*
 * Shared panorama camera that keeps yaw, pitch, a zoom level and the field of view. It mirrors
 * each GL matrix call into its own view and projection arrays, so picking and projection can run
 * without reading GL state. The field of view comes from viewport height, pixel density and a
 * fixed base focus, so setDensity and setViewport must run before zoom or projection methods;
 * setPerspective then builds the frustum. Zooming changes fovy continuously but snaps zoomLevel to
 * the nearest preset scale.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.GLU;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

public class StreetViewCamera {

    // 各缩放级别相对基准视角的比例
    private static final float[] zoomScales = new float[]{1.0f, 0.7f, 0.3f};

    private float yaw, pitch;

    private int zoomLevel;

    private float aspect;

    private float zNear, zFar;

    private float fovy;

    /**
     * Kept in step with the GL modelview by loadIdentity, translate and rotate; it feeds
     * multiplyViewBy and getMvpMatrix.
     */
    private float[] viewMatrix = new float[16];

    /**
     * Column-major copy of what gluPerspective loads, filled in by setFrustum.
     */
    private float[] projectionMatrix = new float[16];

    /**
     * Holds x, y, width and height from setViewport. Height drives the field of view, and width
     * versus height picks the pitch limit.
     */
    private int[] viewport = new int[4];

    private float density;

    private static StreetViewCamera instance;

    private StreetViewCamera() {
    }

    /**
     * Created on first call; every caller then shares this camera until reset.
     */
    public static StreetViewCamera getInstance() {
        if (instance == null) {
            instance = new StreetViewCamera();
        }
        return instance;
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    private void updateFovy() {
        float fovy = getFovyForZoom(zoomLevel);
        setFovy(fovy);
    }

    /**
     * Nulls the matrix arrays and the singleton, so this object should not be used again; the next
     * getInstance builds a new camera with fresh arrays.
     */
    public void reset() {
        yaw = pitch = 0;
        viewMatrix = null;
        projectionMatrix = null;
        viewport = null;
        zoomLevel = 0;
        aspect = 0;
        zNear = zFar = 0;
        fovy = 0;
        instance = null;
    }

    // 基准焦距
    public float getBaseFocus() {
        return 300.0f;
    }

    /**
     * Converts pixels to units by dividing by density, so density must be set before any
     * field-of-view computation.
     */
    private float pixelsToUnits(int pixels) {
        return pixels / density;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(float yawAngle) {
        this.yaw = yawAngle;
    }

    public void setPitch(float pitchAngle) {
        this.pitch = pitchAngle;
    }

    public void addYaw(float offsetAngle) {
        yaw += offsetAngle;
        // Java % keeps the sign, so yaw stays within (-360, 360).
        yaw %= 360f;
    }

    /**
     * Clamps pitch to [-90, 30] when the viewport is wider than tall, and to [-90, 15] otherwise.
     * For example, pitch 20 plus 20 in landscape becomes 30. The viewport must already be set.
     */
    public void addPitch(float offsetAngle) {
        float targetPitchAngle = pitch + offsetAngle;
        targetPitchAngle %= 360f;

        // 俯仰上限，横屏时30度，竖屏时15度
        float minAngle = viewport[2] > viewport[3] ? 30.0f : 15.0f;
        targetPitchAngle = Math.min(minAngle, targetPitchAngle);
        targetPitchAngle = Math.max(targetPitchAngle, -90);

        pitch = targetPitchAngle;
    }

    /**
     * Resets both the GL modelview and the mirrored viewMatrix, so later translate and rotate
     * calls stay in step.
     */
    public void loadIdentity(GL10 gl) {
        gl.glLoadIdentity();
        Matrix.setIdentityM(viewMatrix, 0);
    }

    public float[] multiplyViewBy(float[] rightMatrix) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, viewMatrix, 0, rightMatrix, 0);
        return result;
    }

    public void translate(GL10 gl, float x, float y, float z) {
        gl.glTranslatef(x, y, z);
        Matrix.translateM(viewMatrix, 0, x, y, z);
    }

    public void rotate(GL10 gl, float angle, float x, float y, float z) {
        gl.glRotatef(angle, x, y, z);
        Matrix.rotateM(viewMatrix, 0, angle, x, y, z);
    }

    /**
     * Negative while a narrower level remains, because deeper zoom means a smaller fovy. With
     * levels 90, 63 and 27, this returns -27 at level 0, and 0 at the last level.
     */
    public float getNextZoomDelta() {
        if (zoomLevel < zoomScales.length - 1) {
            return getFovyForZoom(zoomLevel + 1) - getFovyForZoom(zoomLevel);
        } else {
            return 0f;
        }
    }

    /**
     * Span between the base and deepest fovy: 63 for levels 90 and 27.
     */
    public float getZoomRange() {
        return Math.abs(getFovyForZoom(zoomScales.length - 1) - getFovyForZoom(0));
    }

    /**
     * Based on zoomLevel rather than the current fovy: at level 2, with levels 90 and 27, it
     * returns 63.
     */
    public float getRemainingZoom() {
        if (zoomLevel == 0) {
            return 0f;
        }
        return getBaseFovy() - getFovyForZoom(zoomLevel);
    }

    /**
     * Clamps fovy between the deepest and base values, rebuilds the projection, then snaps
     * zoomLevel. From 90 with step -40, fovy becomes 50; the nearest preset is 63, so the level
     * becomes 1 while fovy stays 50.
     */
    public void zoomBy(GL10 gl, float step) {
        final float max = getFovyForZoom(0);
        final float min = getFovyForZoom(zoomScales.length - 1);
        float target = fovy + step;
        target = Math.min(max, target); // 不超过基准视角
        float fovy = Math.max(target, min); // 不低于最大缩放
        setFovy(fovy);
        applyProjection(gl);
        findNearestZoomLevel(fovy);
    }

    public void zoomToward(GL10 gl, float step, float winx, float winy) {
        // 缩放中心不是视线中心，而是触点所在的位置
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        // The ray comes from projectionMatrix, and zoomBy rebuilds that matrix, so the second ray
        // sees the new field of view.
        Vector3 before = GeometryUtil.screenRay(winx, winy, modelMatrix, projectionMatrix, viewport);
        double hAngleBefore = Math.atan(before.getX() / before.getZ());
        double vAngleBefore = Math.atan(before.getY() / before.getZ());
        zoomBy(gl, step);
        Vector3 after = GeometryUtil.screenRay(winx, winy, modelMatrix, projectionMatrix, viewport);
        double hAngleAfter = Math.atan(after.getX() / after.getZ());
        double vAngleAfter = Math.atan(after.getY() / after.getZ());

        // 缩放会使触点下的角度发生变化，按差值旋转视角使该点保持在触点下
        double offsetH = Math.toDegrees(hAngleAfter - hAngleBefore);
        double offsetV = Math.toDegrees(vAngleAfter - vAngleBefore);
        // The pitch correction passes through addPitch and is clamped to the orientation limit;
        // the yaw correction is not clamped.
        addPitch(-(float) offsetV);
        addYaw((float) offsetH);
    }

    /**
     * Picks the preset fovy closest to the given value. On a tie the lower level wins, because
     * only a strictly smaller distance replaces the current best.
     */
    private void findNearestZoomLevel(float fovy) {
        float distance = 10000.0f;
        int level = zoomLevel;
        for (int zoomIndex = 0; zoomIndex < zoomScales.length; zoomIndex++) {
            float cur = getFovyForZoom(zoomIndex);
            float curDistance = Math.abs(fovy - cur);
            if (curDistance < distance) {
                distance = curDistance;
                level = zoomIndex;
            }
        }
        zoomLevel = level;
    }

    /**
     * Returns to level 0 and the base fovy, then reapplies the projection with the stored aspect
     * and clip planes.
     */
    public void resetZoom(GL10 gl) {
        zoomLevel = 0;
        updateFovy();
        applyProjection(gl);
    }

    public boolean isMaxZoom() {
        if (zoomLevel >= zoomScales.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches event 11 before rebuilding the frustum from the stored aspect, zNear and zFar.
     */
    private void applyProjection(GL10 gl) {
        EventDispatcher.getInstance().dispatchEvent(11);
        setPerspective(gl, aspect, zNear, zFar);
    }

    private void setFovy(float fovy) {
        this.fovy = fovy;
    }

    public float getFovy() {
        return fovy;
    }

    /**
     * Base fovy divided by current fovy: 90 over 45 gives 2.
     */
    public float getZoomRatio() {
        return getBaseFovy() / fovy;
    }

    public float getAspect() {
        return aspect;
    }

    /**
     * Stores the parameters so later zoom changes can rebuild the frustum. The current fovy must
     * already be set, which setViewport does.
     */
    public void setPerspective(GL10 gl, float aspect, float zNear, float zFar) {
        this.aspect = aspect;
        this.zNear = zNear;
        this.zFar = zFar;
        setFrustum(gl, fovy, aspect, zNear, zFar);
    }

    // 给定焦距和尺寸，计算对应的视场角
    private float computeFovy(float focusLen, int pixels) {
        // 在这里必须由像素尺寸计算出单位尺寸，将两个参数力度统一，才能使开口角度的计算结果正确
        double halfFovy = Math.atan(pixelsToUnits(pixels) / 2 / focusLen);
        // The full angle is twice atan(half size / focus), rounded up to whole degrees. At density
        // 2, a height of 1200 gives 600 units and atan(300/300) = 45 degrees, so fovy is 90.
        return (float) Math.ceil(2 * Math.toDegrees(halfFovy));
    }

    /**
     * Reads viewport height, so the field of view is vertical and depends on setViewport having
     * run.
     */
    private float getFovyForZoom(int zoomLevel) {
        float fovyOriginal = computeFovy(getBaseFocus(), viewport[3]);
        float fovyScaled = fovyOriginal * zoomScales[zoomLevel];
        return fovyScaled;
    }

    private float getBaseFovy() {
        return  getFovyForZoom(0);
    }

    /**
     * gluPerspective sets the GL projection; the lines after it rebuild the same matrix into
     * projectionMatrix for code that cannot read GL state.
     */
    private void setFrustum(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, fovy, aspect, zNear, zFar);
        // fovy*PI/360 is half the angle in radians, which gives the near-plane half height.
        float top = zNear * (float) Math.tan(fovy * (Math.PI / 360.0f));
        float bottom = -top;
        float left = bottom * aspect;
        float right = top * aspect;
        float A = (zFar + zNear) / (zNear - zFar);
        float B = (2.0f * zNear * zFar) / (zNear - zFar);
        projectionMatrix[0] = 2.0f * zNear / (right - left);
        projectionMatrix[4] = projectionMatrix[3] = projectionMatrix[2] = projectionMatrix[1] = 0f;
        projectionMatrix[5] = 2 * zNear / (top - bottom);
        projectionMatrix[7] = projectionMatrix[6] = 0f;
        // The frustum is symmetric, so entries 8 and 9 come out as 0.
        projectionMatrix[8] = (right + left) / (right - left);
        projectionMatrix[9] = (top + bottom) / (top - bottom);
        projectionMatrix[10] = A;
        // Column-major layout: entry 11 holds -1, so clip w equals eye -z, and entry 14 holds the
        // depth offset B.
        projectionMatrix[11] = -1f;
        projectionMatrix[15] = projectionMatrix[13] = projectionMatrix[12] = 0f;
        projectionMatrix[14] = B;
    }

    /**
     * Returns projection × view × model, the order in which GL applies them to a vertex.
     */
    public float[] getMvpMatrix(float[] modelMatrix) {
        float[] viewMatrix = this.viewMatrix;
        float[] modelViewMatrix = new float[16];
        float[] mvp = new float[16];
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, modelViewMatrix, 0);
        return mvp;
    }

    public float[][] getMvpRows(float[] modelMatrix) {
        return MatrixUtil.toRows(getMvpMatrix(modelMatrix));
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * Uses the given matrix as the whole modelview, not viewMatrix, and returns window x, y and
     * depth.
     */
    public float[] project(float[] modelMatrix, Vertex v) {
        float[] win = new float[3];
        GLU.gluProject(v.x, v.y, v.z, modelMatrix, 0, getProjectionMatrix(), 0, getViewportArray(), 0, win, 0);
        return win;
    }

    /**
     * Recomputes fovy for the new height and re-clamps pitch, because the limit changes with
     * orientation; the projection itself is not rebuilt here.
     */
    public void setViewport(GL10 gl, int x, int y, int wid, int hei) {
        gl.glViewport(x, y, wid, hei);
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = wid;
        viewport[3] = hei;
        // 视角
        updateFovy();
        // 横屏和竖屏时的pitch角度阈值不同，
        // 转屏时更新
        addPitch(0f);
    }

    /**
     * Returns the live array, so a caller's writes change the camera's viewport.
     */
    public int[] getViewportArray() {
        return viewport;
    }
}
