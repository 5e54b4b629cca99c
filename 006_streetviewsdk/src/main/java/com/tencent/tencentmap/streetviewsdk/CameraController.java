/*
 * Holds one shared camera for a panorama view: heading, tilt, a continuous zoom level from 0 to 2,
 * the field of view that level maps to, and the viewport. Zoom, tilt and heading changes go
 * through applyZoom, rotateTilt and rotateHeading, which clamp the values, rebuild the projection
 * where zoom changes and call notifyCameraChange. That method posts the current camera to a
 * listener on the main thread. The projection is set on GL with gluPerspective and copied into
 * projectionMatrix, and view transforms are copied into viewMatrix, so projection, unprojection
 * and frustum planes can be worked out on the CPU. Field of view and tilt limits read the
 * viewport, so onSurfaceChanged needs to run before zoom or tilt work, and setPerspective needs to
 * run once before applyProjection.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.opengles.GL10;

public final class CameraController {
    /**
     * Fraction of the full field of view at each integer zoom level; the last index, 2, is the
     * highest level, so a full fov of 90 gives 90, 58.5 and 27 degrees.
     */
    private static final float[] zoomLevelScales = new float[]{1.0f, 0.65f, 0.3f};
    /**
     * Created lazily by getInstance; reset clears it so the next getInstance builds a fresh
     * object.
     */
    private static CameraController instance = null;
    private float heading;
    /**
     * Continuous zoom level that applyZoom keeps between 0 and 2; fractional values lie between
     * the scale steps.
     */
    private float zoomLevel;
    /**
     * lastTilt, lastHeading and lastZoom hold the values sent with the last posted notification
     * and decide whether the next change is big enough to post.
     */
    private float lastTilt;
    /**
     * Divides the viewport height in computeFov, so a larger scale gives a narrower full field of
     * view.
     */
    private float pixelScale;
    /**
     * Stored with the opposite sign to the tilt reported to the listener and taken by
     * setTiltIfChanged; rotateTilt keeps it between -90 and the orientation limit.
     */
    private float tilt;
    private int[] viewport;
    private StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener cameraListener = null;
    private Handler handler = null;
    private float[] projectionMatrix;
    private float lastHeading;
    /**
     * Field of view in degrees that setPerspective hands to gluPerspective.
     */
    private float fov;
    /**
     * lookX, lookY and lookZ keep the aspect ratio, near plane and far plane from the last
     * setPerspective call, so applyProjection can rebuild the projection with a new fov.
     */
    private float lookY;
    private float lookX;
    private float lastZoom;
    private float lookZ;
    /**
     * CPU copy of the GL modelview transforms applied through resetView, translateView and
     * rotateView.
     */
    private float[] viewMatrix = new float[16];

    private CameraController() {
        this.projectionMatrix = new float[16];
        this.viewport = new int[4];
    }

    public static CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public final float getPixelScale() {
        return this.pixelScale;
    }

    public final void setPixelScale(float scale) {
        this.pixelScale = scale;
    }

    /**
     * Snaps fov to the value the current zoomLevel maps to; it reads the viewport height, so it
     * gives 0 while that height is still 0.
     */
    private void updateFov() {
        this.fov = this.computeZoomFov(this.zoomLevel);
    }

    /**
     * The matrices and viewport become null here and the shared instance is dropped, so this
     * object must not be used afterwards; callers get a new one through getInstance.
     */
    public final void reset() {
        this.tilt = 0.0f;
        this.heading = 0.0f;
        this.viewMatrix = null;
        this.projectionMatrix = null;
        this.viewport = null;
        this.zoomLevel = 0.0f;
        this.lookX = 0.0f;
        this.lookY = 0.0f;
        this.lookZ = 0.0f;
        this.fov = 0.0f;
        this.cameraListener = null;
        instance = null;
    }

    /**
     * The same 300 that computeFov divides by; PanoramaMesh divides its size by it to get its
     * baseScale.
     */
    public static float getReferenceSize() {
        return 300.0f;
    }

    public final float getHeading() {
        return this.heading;
    }

    public final float getTilt() {
        return this.tilt;
    }

    /**
     * Moves by the fov difference between the target and current levels, e.g. going from level 0
     * to 1 at a full fov of 90 passes a delta of -31.5. applyZoom clamps and rebuilds the
     * projection, then updateFov snaps fov to the level applyZoom derived.
     */
    public final void setZoomLevel(GL10 gl, float pan) {
        if (this.zoomLevel != pan) {
            this.applyZoom(gl, this.computeZoomFov(pan) - this.computeZoomFov(this.zoomLevel));
            this.updateFov();
        }
    }

    public final void setHeading(float heading) {
        this.heading = heading;
    }

    /**
     * Only a real change stores the heading, dispatches event 20 and notifies the listener;
     * setHeading stores without either.
     */
    public final void setHeadingIfChanged(float heading) {
        if (this.heading != heading) {
            this.heading = heading;
            EventDispatcher.getInstance().dispatchEvent(20, null);
            this.notifyCameraChange();
        }
    }

    public final void setTilt(float tilt) {
        this.tilt = tilt;
    }

    /**
     * The argument uses the listener's sign, the negation of the stored tilt, so rotating by -tilt
     * - argument leaves stored tilt at -argument before clamping: stored 5 with argument -10
     * rotates by 5, giving 10. rotateTilt sends the notification.
     */
    public final void setTiltIfChanged(float tilt) {
        if (-this.tilt != tilt) {
            this.rotateTilt(-this.tilt - tilt);
            EventDispatcher.getInstance().dispatchEvent(20, null);
        }
    }

    /**
     * Java's % keeps the dividend's sign, so heading stays within (-360, 360): 350 + 20 gives 10
     * and -350 - 20 gives -10.
     */
    public final void rotateHeading(float degrees) {
        this.heading += degrees;
        this.heading %= 360.0f;
        this.notifyCameraChange();
    }

    /**
     * The new tilt is capped at 30 degrees when the viewport is wider than tall and at 15
     * otherwise, with a floor of -90; e.g. 20 + 20 in landscape gives 30. Calling it with 0
     * re-applies these limits after the viewport changes.
     */
    public final void rotateTilt(float degrees) {
        float newTilt = this.tilt + degrees;
        newTilt %= 360.0f;
        float maxTilt = this.viewport[2] > this.viewport[3] ? 30.0f : 15.0f;
        newTilt = Math.min(maxTilt, newTilt);
        newTilt = Math.max(-90.0f, newTilt);
        this.tilt = newTilt;
        this.notifyCameraChange();
    }

    /**
     * resetView, translateView and rotateView each apply the same transform to GL and to
     * viewMatrix, so multiplyView and extractFrustumPlanes see what GL draws with.
     */
    public final void resetView(GL10 gl) {
        gl.glLoadIdentity();
        Matrix.setIdentityM(this.viewMatrix, 0);
    }

    /**
     * Returns a new array holding viewMatrix times the given matrix, column-major as
     * android.opengl.Matrix stores them.
     */
    public final float[] multiplyView(float[] rotationMatrix) {
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, this.viewMatrix, 0, rotationMatrix, 0);
        return result;
    }

    public final void translateView(GL10 gl, float dx, float dy, float dz) {
        gl.glTranslatef(0.0f, -2.0f, 0.0f);
        Matrix.translateM(this.viewMatrix, 0, 0.0f, -2.0f, 0.0f);
    }

    public final void rotateView(GL10 gl, float angle, float x, float y, float z) {
        gl.glRotatef(angle, x, y, 0.0f);
        Matrix.rotateM(this.viewMatrix, 0, angle, x, y, 0.0f);
    }

    /**
     * The fov change for one level in is negative because fov narrows: at level 0 with a full fov
     * of 90 it is 58.5 - 90 = -31.5. At level 2 or above it is 0.
     */
    public final float getZoomInStep() {
        return this.zoomLevel < ((float) (zoomLevelScales.length - 1)) ? this.computeZoomFov(this.zoomLevel + 1.0f) - this.computeZoomFov(this.zoomLevel) : 0.0f;
    }

    /**
     * Span between the widest and narrowest clamped fov, e.g. 90 - 27 = 63 at a full fov of 90.
     */
    public final float getZoomRange() {
        return Math.abs(this.computeLevelFov(zoomLevelScales.length - 1) - this.computeLevelFov(0));
    }

    /**
     * The fov change for one level out is positive: at level 1 with a full fov of 90 it is 90 -
     * 58.5 = 31.5. At level 0 it is 0.
     */
    public final float getZoomOutStep() {
        return this.zoomLevel > 0.0f ? this.computeZoomFov(this.zoomLevel - 1.0f) - this.computeZoomFov(this.zoomLevel) : 0.0f;
    }

    /**
     * Adds delta to fov and clamps it between the level-2 and level-0 values, then rebuilds the
     * projection. It then inverts computeZoomFov to get the level: a fov of 58.5 out of 90 gives
     * (1 - 0.65) * 2 / 0.7 = 1.
     */
    public final void applyZoom(GL10 gl, float delta) {
        float minFov = this.computeLevelFov(0);
        float maxFov = this.computeLevelFov(zoomLevelScales.length - 1);
        // minFov holds the level-0 value, the largest, so it is the upper bound here.
        float clampedFov = Math.min(minFov, this.fov + delta);
        clampedFov = Math.max(clampedFov, maxFov);
        this.fov = clampedFov;
        this.applyProjection(gl);
        this.zoomLevel = (1.0f - clampedFov / this.computeFov(300.0f, this.viewport[3])) * 2.0f / 0.7f;
        // Keeps the derived level inside 0..2 when float rounding lands just outside.
        if (this.zoomLevel > 2.0f) {
            this.zoomLevel = 2.0f;
        }
        if (this.zoomLevel < 0.0f) {
            this.zoomLevel = 0.0f;
        }
        this.notifyCameraChange();
    }

    /**
     * Zooms by delta, then turns heading and tilt by how far the angle of the ray through the
     * touch point moved under the new projection. The first ray has to be taken before applyZoom,
     * which rewrites projectionMatrix. Both rays use an identity modelview, so their angles are
     * measured from the view direction.
     */
    public final void dragRotate(GL10 gl, float delta, float touchX, float touchY) {
        float[] identityMatrix = new float[16];
        Matrix.setIdentityM(identityMatrix, 0);
        Vector3 beforeRay = GeometryUtil.screenRay(touchX, touchY, identityMatrix, this.projectionMatrix, this.viewport);
        double beforeTiltX = Math.atan((double) (beforeRay.getX() / beforeRay.getZ()));
        double beforeTiltY = Math.atan((double) (beforeRay.getY() / beforeRay.getZ()));
        this.applyZoom(gl, delta);
        Vector3 afterRay = GeometryUtil.screenRay(touchX, touchY, identityMatrix, this.projectionMatrix, this.viewport);
        double afterTiltX = Math.atan((double) (afterRay.getX() / afterRay.getZ()));
        double afterTiltY = Math.atan((double) (afterRay.getY() / afterRay.getZ()));
        float headingDelta = (float) Math.toDegrees(afterTiltX - beforeTiltX);
        float tiltDeltaY = (float) Math.toDegrees(afterTiltY - beforeTiltY);
        this.rotateTilt(-tiltDeltaY);
        this.rotateHeading(headingDelta);
    }

    /**
     * Returns to level 0 and applies the full fov at once, without the listener notification that
     * applyZoom sends.
     */
    public final void resetZoomLevel(GL10 gl) {
        this.zoomLevel = 0.0f;
        this.updateFov();
        this.applyProjection(gl);
    }

    public final boolean isMaxZoom() {
        return this.zoomLevel >= ((float) (zoomLevelScales.length - 1));
    }

    /**
     * Dispatches event 11, then rebuilds the projection from the stored aspect ratio and planes
     * with the current fov.
     */
    private void applyProjection(GL10 gl) {
        EventDispatcher.getInstance().dispatchEvent(11, null);
        this.setPerspective(gl, this.lookX, this.lookY, this.lookZ);
    }

    public final float getFov() {
        return this.fov;
    }

    /**
     * Magnification relative to level 0, e.g. 90 / 27 ≈ 3.33 at the narrowest fov.
     */
    public final float getZoomRatio() {
        return this.computeLevelFov(0) / this.fov;
    }

    public final float getLookX() {
        return this.lookX;
    }

    public final float getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * The frustum is symmetric (fXMin = -fW, fYMin = -fH), so entries 8 and 9 of the matrix come
     * out 0. For near 1 and far 100, q = 101 / -99 ≈ -1.02 and qn = 200 / -99 ≈ -2.02.
     */
    public final void setPerspective(GL10 gl, float aspectRatio, float nearPlane, float farPlane) {
        this.lookX = aspectRatio;
        this.lookY = nearPlane;
        this.lookZ = farPlane;
        float fov = this.fov;
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, fov, aspectRatio, nearPlane, farPlane);
        // Keep a copy of the projection matrix for unprojection and culling
        float fH = nearPlane * (float) Math.tan(fov * 0.008726646259971648);
        float fYMin = -fH;
        float fXMin = fYMin * aspectRatio;
        float fW = fH * aspectRatio;
        float q = (farPlane + nearPlane) / (nearPlane - farPlane);
        float qn = 2.0f * nearPlane * farPlane / (nearPlane - farPlane);
        this.projectionMatrix[0] = 2.0f * nearPlane / (fW - fXMin);
        this.projectionMatrix[1] = 0.0f;
        this.projectionMatrix[2] = 0.0f;
        this.projectionMatrix[3] = 0.0f;
        this.projectionMatrix[4] = 0.0f;
        this.projectionMatrix[5] = 2.0f * nearPlane / (fH - fYMin);
        this.projectionMatrix[6] = 0.0f;
        this.projectionMatrix[7] = 0.0f;
        this.projectionMatrix[8] = (fW + fXMin) / (fW - fXMin);
        this.projectionMatrix[9] = (fH + fYMin) / (fH - fYMin);
        this.projectionMatrix[10] = q;
        this.projectionMatrix[11] = -1.0f;
        this.projectionMatrix[12] = 0.0f;
        this.projectionMatrix[13] = 0.0f;
        this.projectionMatrix[14] = qn;
        this.projectionMatrix[15] = 0.0f;
    }

    /**
     * Doubles the angle whose tangent is half the scaled height over 300, then rounds up to whole
     * degrees. A height of 600 at pixelScale 1 gives atan(1) = 45, so 90. If pixelScale is 0 the
     * ratio is infinite and the result is 180.
     */
    private float computeFov(float depth, int screenHeight) {
        double radians = Math.atan(screenHeight / this.pixelScale / 2.0f / 300.0f);
        return (float) Math.ceil(2.0d * Math.toDegrees(radians));
    }

    /**
     * Fov at an integer level, indexing zoomLevelScales, so the level must be 0 to 2.
     */
    private float computeLevelFov(int zoomLevel) {
        float fullFov = this.computeFov(300.0f, this.viewport[3]);
        return fullFov * zoomLevelScales[zoomLevel];
    }

    /**
     * Linear in the level, full fov times (1 - 0.35 * level). This matches zoomLevelScales at 0, 1
     * and 2 (1, 0.65, 0.3) and interpolates between them.
     */
    private float computeZoomFov(float pan) {
        float fullFov = this.computeFov(300.0f, this.viewport[3]);
        return (float) (fullFov * (1.0d - pan * 0.7d / 2.0d));
    }

    /**
     * Builds projection × view × model and takes each plane as the fourth row plus or minus one of
     * the first three rows. In column-major storage, indices 3, 7, 11 and 15 form the fourth row.
     * The planes come out in this order: right, left, bottom, top, far, near. Each is divided by
     * its normal length, so a·x + b·y + c·z + d gives a signed distance that is positive inside.
     */
    public final float[][] extractFrustumPlanes(float[] modelMatrix) {
        float[] modelViewProjection = new float[16];
        float[] tempMatrix = new float[16];
        Matrix.multiplyMM(tempMatrix, 0, this.viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjection, 0, this.projectionMatrix, 0, tempMatrix, 0);
        float[][] planes = new float[6][4];
        planes[0][0] = modelViewProjection[3] - modelViewProjection[0];
        planes[0][1] = modelViewProjection[7] - modelViewProjection[4];
        planes[0][2] = modelViewProjection[11] - modelViewProjection[8];
        planes[0][3] = modelViewProjection[15] - modelViewProjection[12];
        double magnitude = Math.sqrt((double) (((planes[0][0] * planes[0][0]) + (planes[0][1] * planes[0][1])) + (planes[0][2] * planes[0][2])));
        float[] fArr = planes[0];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[0];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[0];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[0];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        planes[1][0] = modelViewProjection[3] + modelViewProjection[0];
        planes[1][1] = modelViewProjection[7] + modelViewProjection[4];
        planes[1][2] = modelViewProjection[11] + modelViewProjection[8];
        planes[1][3] = modelViewProjection[15] + modelViewProjection[12];
        magnitude = Math.sqrt((double) (((planes[1][0] * planes[1][0]) + (planes[1][1] * planes[1][1])) + (planes[1][2] * planes[1][2])));
        fArr = planes[1];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[1];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[1];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[1];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        planes[2][0] = modelViewProjection[3] + modelViewProjection[1];
        planes[2][1] = modelViewProjection[7] + modelViewProjection[5];
        planes[2][2] = modelViewProjection[11] + modelViewProjection[9];
        planes[2][3] = modelViewProjection[15] + modelViewProjection[13];
        magnitude = Math.sqrt((double) (((planes[2][0] * planes[2][0]) + (planes[2][1] * planes[2][1])) + (planes[2][2] * planes[2][2])));
        fArr = planes[2];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[2];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[2];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[2];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        planes[3][0] = modelViewProjection[3] - modelViewProjection[1];
        planes[3][1] = modelViewProjection[7] - modelViewProjection[5];
        planes[3][2] = modelViewProjection[11] - modelViewProjection[9];
        planes[3][3] = modelViewProjection[15] - modelViewProjection[13];
        magnitude = Math.sqrt((double) (((planes[3][0] * planes[3][0]) + (planes[3][1] * planes[3][1])) + (planes[3][2] * planes[3][2])));
        fArr = planes[3];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[3];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[3];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[3];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        planes[4][0] = modelViewProjection[3] - modelViewProjection[2];
        planes[4][1] = modelViewProjection[7] - modelViewProjection[6];
        planes[4][2] = modelViewProjection[11] - modelViewProjection[10];
        planes[4][3] = modelViewProjection[15] - modelViewProjection[14];
        magnitude = Math.sqrt((double) (((planes[4][0] * planes[4][0]) + (planes[4][1] * planes[4][1])) + (planes[4][2] * planes[4][2])));
        fArr = planes[4];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[4];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[4];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[4];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        planes[5][0] = modelViewProjection[3] + modelViewProjection[2];
        planes[5][1] = modelViewProjection[7] + modelViewProjection[6];
        planes[5][2] = modelViewProjection[11] + modelViewProjection[10];
        planes[5][3] = modelViewProjection[15] + modelViewProjection[14];
        magnitude = Math.sqrt((double) (((planes[5][0] * planes[5][0]) + (planes[5][1] * planes[5][1])) + (planes[5][2] * planes[5][2])));
        fArr = planes[5];
        fArr[0] = (float) (((double) fArr[0]) / magnitude);
        fArr = planes[5];
        fArr[1] = (float) (((double) fArr[1]) / magnitude);
        fArr = planes[5];
        fArr[2] = (float) (((double) fArr[2]) / magnitude);
        fArr = planes[5];
        fArr[3] = (float) (((double) fArr[3]) / magnitude);
        return planes;
    }

    public final float[] getProjectionMatrix() {
        return this.projectionMatrix;
    }

    /**
     * Maps a point to window coordinates with the given modelview and the stored projection and
     * viewport; the result holds x, y and depth.
     */
    public final float[] projectPoint(float[] modelMatrix, Point3D point) {
        float[] result = new float[3];
        GLU.gluProject(point.x, point.y, point.z, modelMatrix, 0, this.projectionMatrix, 0, this.viewport, 0, result, 0);
        return result;
    }

    /**
     * Uses only width and height and keeps the viewport origin at 0,0. It recomputes fov for the
     * new height and re-clamps tilt for the new orientation, but it does not rebuild the
     * projection; the next setPerspective or applyProjection does that.
     */
    public final void onSurfaceChanged(GL10 gl, int x, int y, int width, int height) {
        gl.glViewport(0, 0, width, height);
        this.viewport[0] = 0;
        this.viewport[1] = 0;
        this.viewport[2] = width;
        this.viewport[3] = height;
        this.updateFov();
        this.rotateTilt(0.0f);
    }

    /**
     * Returns the live array, so callers see later updates from onSurfaceChanged.
     */
    public final int[] getViewport() {
        return this.viewport;
    }

    public final void setCameraChangeListener(StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener listener) {
        this.cameraListener = listener;
    }

    /**
     * Posts only when a listener is set and tilt, heading or zoom has moved more than 0.001 since
     * the last post. The Runnable reads the fields when it runs on the main thread, so it reports
     * the latest values, with tilt negated.
     */
    private void notifyCameraChange() {
        if (this.cameraListener != null && (Math.abs(this.lastTilt - this.tilt) > 0.001d || Math.abs(this.lastHeading - this.heading) > 0.001d || Math.abs(this.lastZoom - this.zoomLevel) > 0.001d)) {
            // The Handler on the main looper is created on first use.
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper());
            }
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (CameraController.this.cameraListener != null) {
                        CameraController.this.cameraListener.onStreetViewPanoramaCameraChange(new StreetViewPanoramaCamera(CameraController.this.zoomLevel, -CameraController.this.tilt, CameraController.this.heading));
                    }
                }
            });
            this.lastTilt = this.tilt;
            this.lastHeading = this.heading;
            this.lastZoom = this.zoomLevel;
        }
    }
}
