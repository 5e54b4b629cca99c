/*
 * Holds the shared camera state for the panorama view: bearing, tilt, a float zoom level in [0, 2]
 * and the vertical field of view tied to it. It also keeps CPU-side copies of the view matrix,
 * projection matrix and viewport that mirror what is sent to GL10. Zoom maps linearly to a field
 * of view between a base angle and 0.3 of it. The base angle comes from viewport height and
 * pixelsPerUnit, so setPixelsPerUnit and setViewport must run before any zoom or tilt call.
 * updateFov moves the field of view, re-derives zoom and rebuilds the projection. Most changes
 * then go through notifyCameraChanged, which posts a snapshot to a listener on the main thread.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.opengles.GL10;

public class StreetViewCamera {
    /**
     * Field-of-view multipliers for the integer zoom levels 0, 1 and 2. getDistanceForZoom
     * interpolates linearly between them, in steps of 0.35.
     */
    private static final float[] ZOOM_FACTORS = { 1, 0.65f, 0.3f };

    /**
     * reset clears this field, so the next getInstance builds a fresh camera with new arrays.
     */
    private static StreetViewCamera instance;

    public float getPixelsPerUnit() {
        return pixelsPerUnit;
    }

    public void setPixelsPerUnit(float pixelsPerUnit) {
        this.pixelsPerUnit = pixelsPerUnit;
    }

    private float tilt, bearing;
    private float[] viewMatrix, projectionMatrix;
    private int[] viewport;

    private float zoomLevel;    // 当前的缩放Level
    private float fovY;
    private float aspectRatio;
    private float nearPlane, farPlane;

    /**
     * Turns viewport height into world units inside zoomRatioBaseFOV; it must be set before zoom
     * or viewport calls.
     */
    private float pixelsPerUnit;

    /**
     * 按当前缩放Level更新视场角(fovY)<br/>
     */
    private void updateZoomFov() {
        float zoomdistance = getDistanceForZoom(zoomLevel);
        setFovY(zoomdistance);
    }

    /**
     * Leaves this object with null arrays, so further matrix or viewport calls on a kept reference
     * hit null. getInstance then returns a new camera.
     */
    public void reset() {
        tilt = 0.0f;
        bearing = 0.0f;
        viewMatrix = null;
        projectionMatrix = null;
        viewport = null;
        fovY = zoomLevel = aspectRatio = nearPlane = farPlane = 0.0f;
        cameraChangeListener = null;
        instance = null;
    }

    private StreetViewCamera() {
        viewMatrix = new float[16];
        projectionMatrix = new float[16];
        viewport = new int[4];
    }

    public static StreetViewCamera getInstance() {
        if (instance == null) {
            instance = new StreetViewCamera();
        }

        return instance;
    }

    public float getDefaultDistance() {
        return 300.0F;
    }

    private float pixelsToUnits(int pixels) {
        return pixels / pixelsPerUnit;
    }

    public float getBearing() {
        return bearing;
    }

    public float getTilt() {
        return tilt;
    }


    public void setZoomLevel(GL10 pGl, float zoomLevel) {
        // The argument only sets the size of the fov change. zoomLevel itself is derived inside
        // updateFov from the clamped fov, and updateZoomFov then snaps fovY to that level. Example
        // with base 90° going from 0 to 1: delta = 58.5 − 90 = −31.5, fovY becomes 58.5 and
        // zoomLevel 1.
        if (this.zoomLevel != zoomLevel) {
            float fovDelta = getDistanceForZoom(zoomLevel) - getDistanceForZoom(this.zoomLevel);
            updateFov(pGl, fovDelta);
            
            updateZoomFov();

        }
    }
    
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
    
    /**
     * Unlike setBearing, this raises event 20 and notifies the listener, and only when the value
     * changes.
     */
    public void updateBearing(float bearing) {
        if (this.bearing != bearing) {
            this.bearing = bearing;
            EventDispatcher.getInstance().dispatchEvent(20);
            notifyCameraChanged();
        }

    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    /**
     * Stored tilt is the negation of the tilt reported to listeners, so the delta brings stored
     * tilt to −view_tilt before clamping. Example: stored −10 and view_tilt 20 give delta −10, and
     * stored tilt becomes −20.
     */
    public void setTiltTo(float view_tilt) {
        if (-this.tilt != view_tilt) {
            float tilt = -this.tilt;
            float delta_tilt = tilt - view_tilt;
            applyTilt(delta_tilt);
            EventDispatcher.getInstance().dispatchEvent(20);
        }
    }

    public void adjustBearing(float indelta) {
        this.bearing += indelta;
        // Java's % keeps the sign, so bearing stays in (−360, 360): −30 stays −30 and 370 becomes
        // 10.
        this.bearing %= 360;
        
        notifyCameraChanged();
    }

    public void applyTilt(float tiltdelta) {
        tilt += tiltdelta;
        tilt = tilt % 360;
        // Clamps stored tilt to [−90, 30] when the viewport is wider than tall, and to [−90, 15]
        // otherwise; −100 becomes −90.
        tilt = Math.max(Math.min(viewport[2] > viewport[3] ? 30.0f : 15.0f, tilt), -90.0f);
        
        notifyCameraChanged();
    }

    public void resetView(GL10 pGL) {
        pGL.glLoadIdentity();

        // The CPU copy restarts together with GL, so translate and rotate can keep both in step
        // for transformToClip and multiplyViewMatrix.
        Matrix.setIdentityM(viewMatrix, 0);
    }
    
    public float[] multiplyViewMatrix(float[] modelMatrix) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, viewMatrix, 0, modelMatrix, 0);
        return result;
    }
    
    public void translate(GL10 gl, float x, float y, float z) {
        gl.glTranslatef(x, y, z);
        // Both calls post-multiply the current matrix, so the copy keeps matching the GL matrix
        // built since resetView.
        Matrix.translateM(viewMatrix, 0, x, y, z);
    }
    
    public void rotate(GL10 gl, float a, float x, float y, float z) {
        gl.glRotatef(a, x, y, z);
        Matrix.rotateM(viewMatrix, 0, a, x, y, z);
    }

    public float getZoomInDelta() {
        // Returns a negative fov change toward the next level; with base 90 at level 0 it is
        // −31.5. From a fractional level the target can lie past 2, and updateFov clamps the
        // result.
        if (zoomLevel < ZOOM_FACTORS.length - 1) {
            return getDistanceForZoom(zoomLevel + 1) - getDistanceForZoom(zoomLevel);
        } else {
            return 0;
        }
    }

    public float getZoomRange() {
        // Equals 0.7 of the base angle, for example 63 when the base is 90.
        return Math.abs(getScaledDistance(ZOOM_FACTORS.length - 1) - getScaledDistance(0));
    }

    public float getZoomOutDelta() {
        // Positive counterpart of getZoomInDelta; it returns 0 at level 0.
        if (zoomLevel > 0) {
            return getDistanceForZoom(zoomLevel - 1) - getDistanceForZoom(zoomLevel);
        } else {
            return 0;
        }
    }
    
    public void updateFov(GL10 gl, float delta) {
        float maxFov = getScaledDistance(0); // level = 0 对应的视场角
        float minFov = getScaledDistance(ZOOM_FACTORS.length - 1); // 最大level对应的视场角
        
        // 视场角限制在[minFov, maxFov]范围内, delta为负数时画面拉近
        float fovy = Math.max(Math.min(maxFov, fovY + delta), minFov);
        
        // fovY must be set before applyProjection, which builds the projection from it; so must
        // zoomLevel, as the event it sends shows the detail level at the highest zoom.
        setFovY(fovy);
        zoomLevel = zoomFromFov(fovy);
        applyProjection(gl);

        notifyCameraChanged();
    }

    /**
     * 拉近拉远之后, fovY改变, 以屏幕上的指定点为中心旋转视角, 使该点在缩放前后落在同一方向上<br/>
     * 
     * @param gl 画笔上下文
     * @param delta 视场角变化量
     * @param screenX 屏幕x坐标
     * @param screenY 屏幕y坐标
     */
    public void rotateToScreenPoint(GL10 gl, float delta, float screenX, float screenY) {
        // 计算屏幕点在模型上的对应点
        float[] initModelMatrix = new float[16];
        Matrix.setIdentityM(initModelMatrix, 0);
        // This ray must be taken with the pre-zoom projectionMatrix, so it comes before updateFov.
        // atan(x/z) and atan(y/z) turn it into horizontal and vertical angles in radians.
        Vector3 origin = GeometryUtil.screenRay(screenX, screenY, initModelMatrix, projectionMatrix, viewport);
        double prevAngleX = Math.atan(origin.getX() / origin.getZ());
        double prevAngleY = Math.atan(origin.getY() / origin.getZ());

        // 修改fov值，重置矩阵
        updateFov(gl, delta);
        // 以新的投影矩阵重新计算同一屏幕点
        Vector3 newOrigin = GeometryUtil.screenRay(screenX, screenY, initModelMatrix, projectionMatrix, viewport);
        double newAngleX = Math.atan(newOrigin.getX() / newOrigin.getZ());
        double nowAngleY = Math.atan(newOrigin.getY() / newOrigin.getZ());
        // 求出夹角，再将夹角累加到camera上
        double deltaXAngle = newAngleX - prevAngleX;
        double deltaYAngle = nowAngleY - prevAngleY;
        double dx = Math.toDegrees(deltaXAngle);
        double dy = Math.toDegrees(deltaYAngle);
        // The vertical change goes to tilt with its sign flipped and the horizontal change goes to
        // bearing, both in degrees. applyTilt may clamp, so the vertical match is lost at the tilt
        // limits.
        applyTilt((float) -dy);
        adjustBearing((float) dx);
    }

    private float zoomFromFov(float fovy) {
        // 由视场角反推缩放Level, 并限制在[0, 2]
        float zoomvalue = (1f - fovy / zoomRatioBaseFOV(300.0f, viewport[3])) * 2 / 0.7f;
        return zoomvalue > 2 ? 2 : (zoomvalue < 0 ? 0 : zoomvalue);
    }

    public void resetZoom(GL10 pGl) {
        this.zoomLevel = 0;
        
        updateZoomFov();
        
        // Unlike updateFov, this path does not notify the listener.
        applyProjection(pGl);
    }

    public boolean isMaxZoom() {
        return zoomLevel >= ZOOM_FACTORS.length - 1;
    }

    private void applyProjection(GL10 pGL) {
        // Rebuilds with the aspect, near and far stored by the last setProjection call; before
        // that call they are 0.
        EventDispatcher.getInstance().dispatchEvent(11);
        // 修改透视投影矩阵
        setProjection(pGL, aspectRatio, nearPlane, farPlane);
        
    }

    /**
     * 设置视场角
     * 
     * @param fovY
     */
    private void setFovY(float fovY) {
        this.fovY = fovY;
    }

    /**
     * 获取视场角
     */
    public float getFovY() {
        return this.fovY;
    }

    public float getFovScale() {
        // Gives the magnification relative to level 0: at level 1 it is 1 / 0.65 ≈ 1.54.
        return getBaseFov() / fovY;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setProjection(GL10 gl, float aspectRatio, float nearPlane, float farPlane) {
        this.aspectRatio = aspectRatio;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        // The stored values let applyProjection rebuild later with only fovY changed.
        setPerspective(gl, fovY, aspectRatio, nearPlane, farPlane);
    }

    /**
     * 由像素高度和距离推算出一个张角(角度)
     * 即: 一个三角形的底边, 和高, 之间的夹角
     * 
     * @param distance
     *            距离
     * @param yPixel
     *            像素值
     * @return
     */
    private float zoomRatioBaseFOV(float distance, int yPixel) {
        // Full vertical angle, in degrees rounded up, that yPixel pixels span at the given
        // distance. Example: 600 pixels at 1 pixel per unit and distance 300 gives 2 × atan(1) =
        // 90°.
        return (float) Math.ceil(2 * Math.toDegrees(Math.atan(pixelsToUnits(yPixel) / 2f / distance)));
    }

    /**
     * ZOOM_FACTORS 缩放比率对应的视场角 <br/>
     * 
     * @param i ZOOM_FACTORS数组下标
     * @return
     */
    private float getScaledDistance(int i) {
        float baseZoomDistance = zoomRatioBaseFOV(300.0f, viewport[3]);
        return ZOOM_FACTORS[i] * baseZoomDistance;
    }

    private float getDistanceForZoom(float zoomlevel) {
        float baseZoomDistance = zoomRatioBaseFOV(300.0f, viewport[3]);

        return (float) (baseZoomDistance * (1.0 - zoomlevel * 0.7 / 2.0));
    }

    private float getBaseFov() {
        return getScaledDistance(0);
    }

    private void setPerspective(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, fovy, aspect, zNear, zFar);

        // 保存与gluPerspective相同的透视投影矩阵
        float top = zNear * (float) Math.tan(fovy * 0.008726646259971648);
        float bottom = -top;
        float left = bottom * aspect;
        float right = top * aspect;
        float depthScale = (zFar + zNear) / (zNear - zFar);
        float depthOffset = 2.0f * zNear * zFar / (zNear - zFar);

        float[] ff = projectionMatrix;
        ff[0] = 2.0f * zNear / (right - left);
        {
            ff[1] = 0.0f;
            ff[2] = 0.0f;
            ff[3] = 0.0f;
        }
        ff[4] = 0.0f;
        ff[5] = 2.0f * zNear / (top - bottom);
        {
            ff[6] = 0.0f;
            ff[7] = 0.0f;
        }
        ff[8] = (right + left) / (right - left);
        ff[9] = (top + bottom) / (top - bottom);
        ff[10] = depthScale;
        ff[11] = -1f;
        {
            ff[12] = 0.0f;
            ff[13] = 0.0f;
        }
        ff[14] = depthOffset;
        {
            ff[15] = 0.0f;
        }
    }

    public float[] transformToClip(float[] modelMatrix) {
        // projection * view * model
        float[] view = this.viewMatrix;
        float[] cameraspaceModelMatrix = new float[16];
        float[] clipspaceModelMatrix = new float[16];
        Matrix.multiplyMM(cameraspaceModelMatrix, 0, view, 0, modelMatrix, 0);
        // The result maps model coordinates to clip space, so planes from getFrustumPlanes lie in
        // the model's own coordinates.
        Matrix.multiplyMM(clipspaceModelMatrix, 0, projectionMatrix, 0, cameraspaceModelMatrix, 0);
        return clipspaceModelMatrix;
    }

    public float[][] getFrustumPlanes(float[] modelMatrix) {
        float[] clipspaceModelMatrix = transformToClip(modelMatrix);
        return FrustumUtil.extractFrustumPlanes(clipspaceModelMatrix);
    }
    
    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }
    
    public float[] project(float[] modelMatrix, Point3D vertexPoint) {
        float[] vertex = new float[3];
        int[] vp = getViewport();
        // Uses modelMatrix alone as the modelview, without viewMatrix. The result holds window x,
        // y and depth.
        GLU.gluProject(vertexPoint.x, vertexPoint.y, vertexPoint.z, modelMatrix, 0, getProjectionMatrix(), 0, vp, 0, vertex, 0);
        
        return vertex;
    }

    public void setViewport(GL10 pGl, int x, int y, int w, int h) {
        pGl.glViewport(x, y, w, h);

        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = w;
        viewport[3] = h;
        
        // The base angle depends on viewport height, so fovY is recomputed for the current zoom.
        // applyTilt(0) re-clamps tilt for a changed orientation and notifies.
        updateZoomFov();
        
        applyTilt(0);
    }

    public int[] getViewport() {
        return viewport;
    }

    private StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener cameraChangeListener = null;
    private float lastTilt;
    private float lastBearing;
    private float lastZoomLevel;

    public void setCameraChangeListener(StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener cameraChangeListener) {
        this.cameraChangeListener = cameraChangeListener;
    }

    private void notifyCameraChanged() {
        if (cameraChangeListener != null) {
            final double THRESHOLD = 0.001;
            boolean cameraChanged = false;
            // Reports only changes above 0.001. The last values update only when a post happens,
            // so many tiny steps add up until they cross the threshold.
            if (Math.abs(lastTilt - tilt) > THRESHOLD || Math.abs(lastBearing - bearing) > THRESHOLD || Math.abs(lastZoomLevel - zoomLevel) > THRESHOLD) {
                cameraChanged = true;
            }
            if (cameraChanged) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                // The snapshot is built when the Runnable runs on the main looper, so it shows the
                // state at that moment. The listener is checked again there because it can be
                // cleared in between.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraChangeListener != null) {
                            cameraChangeListener.onStreetViewPanoramaCameraChange(createCamera());
                        }
                    }
                });
                lastTilt = tilt;
                lastBearing = bearing;
                lastZoomLevel = zoomLevel;
            }
        }
    }

    private Handler mainHandler = null;

    private StreetViewPanoramaCamera createCamera() {
        // Tilt is reported negated, matching the convention used by setTiltTo.
        return new StreetViewPanoramaCamera(zoomLevel, -tilt, bearing);
    }
}
