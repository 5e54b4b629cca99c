/*
 * Keeps one shared perspective camera for the panorama: pitch and yaw angles, a field of view
 * driven by a fractional zoom level, and CPU-side copies of the view and projection matrices that
 * mirror what is sent to the GL10 pipeline. setViewport has to run before zoom or pitch calls,
 * because fov values and the pitch cap are derived from the viewport. Zoom changes go through
 * applyZoom, which clamps fov, rebuilds the projection and back-computes the zoom level. Angle and
 * zoom changes end in notifyCameraChange, which posts to the listener on the main thread.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.opengles.GL10;

/**
 * 透视相机控制器
 */
public final class CameraController {
    /**
     * 缩放级，定义了3个级别，0,1,2，级越大，镜头延远(视角越小)
     */
    private static final float[] zoomScales = new float[]{1f, .65f, .3f};

    /**
     * Created lazily in getInstance and cleared by reset, so the first getInstance after a reset
     * builds a fresh object with new matrix and viewport arrays.
     */
    private static CameraController instance;

    private static final float REFERENCE_SIZE = 300f;

    /**
     * 摄像机俯仰角（角度制）
     */
    private float pitch;
    /**
     * 摄像机水平朝向
     */
    private float yaw;

    /**
     * Divides the viewport height in computeRadius, so larger values give a narrower base fov;
     * while it is still 0 the quotient is infinite and the base fov becomes 180 degrees.
     */
    private float zoom;

    /**
     * Mirror of the GL modelview matrix, changed together with GL by loadIdentity, translateView
     * and rotateView; read by transform and getFrustumPlanes.
     */
    private float[] viewMatrix;
    /**
     * Column-major copy of the GL projection built in setPerspective, used by dragRotate's
     * unprojection, by project and by frustum extraction.
     */
    private float[] projectionMatrix;

    /**
     * Holds x, y, width, height; the height feeds every fov computation and width versus height
     * picks the pitch cap.
     */
    private int[] viewport;

    /**
     * The aspect, near and far values last given to setPerspective, reused by applyProjection when
     * only fov changes.
     */
    private float cameraX;
    private float cameraY;
    private float cameraZ;
    /**
     * 当前缩放级
     */
    private float zoomLevel;
    /**
     * 视角，视景体上下平面之间的角度
     */
    private float fov;

    /**
     * Values at the last listener dispatch; notifyCameraChange compares against them.
     */
    private float lastPitch;
    private float lastYaw;
    private float lastZoom;

    private StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener cameraListener = null;

    /**
     * Bound to the main looper, so the listener runs on the UI thread whichever thread changes the
     * camera.
     */
    private Handler mainHandler = null;

    private CameraController() {
        viewMatrix = new float[16];
        projectionMatrix = new float[16];
        viewport = new int[4];
    }

    public static CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Snaps fov to the exact value for the current, possibly fractional, zoomLevel; the projection
     * is not rebuilt here.
     */
    private void updateFov() {
        float fovBak = zoomToFov(zoomLevel);
        fov = fovBak;
    }


    /**
     * Also clears the shared instance; this object's arrays become null, so further use has to go
     * through a new instance from getInstance.
     */
    public void reset() {
        pitch = 0;
        yaw = 0;
        viewMatrix = null;
        projectionMatrix = null;
        viewport = null;
        zoomLevel = 0;
        cameraX = 0;
        cameraY = 0;
        cameraZ = 0;
        fov = 0;
        cameraListener = null;

        instance = null;
    }

    public static float getReferenceSize() {
        return REFERENCE_SIZE;
    }

    /**
     * 获取当前偏航角
     *
     * @return yaw 角度制的偏航角
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * 获取当前俯仰角
     *
     * @return pitch 角度制的俯仰角
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * 设置缩放级，并相应调整视角
     */
    public void setZoomLevel(GL10 gl, float zoomLevel) {
        if (this.zoomLevel == zoomLevel) {
            return;
        }
        // Moves fov by the gap between the two levels' fovs, e.g. base 90 going from level 0 to 1
        // gives 58.5 - 90 = -31.5; applyZoom clamps and recomputes zoomLevel, and updateFov then
        // snaps fov to it.
        applyZoom(gl, zoomToFov(zoomLevel) - zoomToFov(this.zoomLevel));
        updateFov();
    }

    /**
     * 设置偏航角
     *
     * @param yaw 角度制的偏航角
     */
    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    /**
     * 设置偏航角，会触发监听
     *
     * @param bearing 角度制的偏航角
     */
    public void updateYaw(float bearing) {
        // Only a real change posts event 20 and notifies; setYaw changes the field alone.
        if (this.yaw != bearing) {
            this.yaw = bearing;
            EventBus.getInstance().post(20, null);
            notifyCameraChange();
        }
    }

    /**
     * 设置俯仰角
     *
     * @param pitch 角度制的俯仰角
     */
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    /**
     * 设置俯仰角，会触发监听
     *
     * @param view 角度制的俯仰角，符号与内部相反
     */
    public void updatePitch(float view) {
        // Outside callers see pitch with the opposite sign; the delta -pitch - view makes the new
        // internal pitch -view before clamping, e.g. pitch 10 and view 5 give delta -15 and pitch
        // -5.
        if (-pitch != view) {
            addPitch(-pitch - view);
            EventBus.getInstance().post(20, null);
        }
    }

    /**
     * 按新的偏航角旋转视图
     */
    public void rotateYaw(float yaw) {
        this.yaw += yaw;
        // Java's remainder keeps the sign, so yaw stays in (-360, 360): 350 + 20 gives 10, -350 -
        // 20 gives -10.
        this.yaw = this.yaw % 360;
        notifyCameraChange();
    }

    /**
     * 按新的俯仰角调整视图仰视仰角
     */
    public void addPitch(float pitch) {
        float pitch2 = pitch + this.pitch;
        pitch2 %= 360f;
        // Wider-than-tall viewports allow looking up to 30 degrees, others 15; downward stops at
        // -90. E.g. pitch 20 plus 20 on a portrait screen ends at 15.
        float max = viewport[2] > viewport[3] ? 30f : 15f;
        this.pitch = Math.max(-90f, Math.min(max, pitch2));
        notifyCameraChange();
    }

    /**
     * 重置当前模型变换矩阵
     */
    public void loadIdentity(GL10 gl) {
        // Resetting both keeps the CPU copy equal to the GL modelview, which transform and
        // getFrustumPlanes depend on.
        gl.glLoadIdentity();
        Matrix.setIdentityM(viewMatrix, 0);
    }

    public float[] transform(float[] modelMatrix) {
        float[] m = new float[16];
        Matrix.multiplyMM(m, 0, viewMatrix, 0, modelMatrix, 0);

        return m;
    }

    /**
     * 平移摄像机
     */
    public void translateView(GL10 gl, float yaw, float pitch, float zoom) {
        // Same fixed shift of -2 on y for GL and viewMatrix.
        gl.glTranslatef(0, -2, 0);
        Matrix.translateM(viewMatrix, 0, 0, -2, 0);
    }

    /**
     * 旋转视图
     *
     * @param angle 角度制的旋转角
     */
    public void rotateView(GL10 gl, float angle, float yaw, float pitch, float zoom) {
        gl.glRotatef(angle, yaw, pitch, 0);
        Matrix.rotateM(viewMatrix, 0, angle, yaw, pitch, 0);
    }

    /**
     * 获取放大一级时的视角变化
     *
     * @return fov的变化量
     */
    public float getForwardDelta() {
        float delta = 0;
        if (zoomLevel < zoomScales.length - 1) {
            // Negative because fov shrinks as the level rises; zero at the top level. With base 90
            // at level 0 it is 58.5 - 90 = -31.5.
            delta = zoomToFov(zoomLevel + 1) - zoomToFov(zoomLevel);
        }
        return delta;
    }

    /**
     * 获取fov的取值范围
     */
    public float getZoomRange() {
        // Spread between widest and narrowest fov, 0.7 of the base; base 90 gives 63.
        return Math.abs(scaleAt(zoomScales.length - 1) - scaleAt(0));
    }

    /**
     * 获取缩小一级时的视角变化
     *
     * @return fov的变化量
     */
    public float getBackwardDelta() {
        float delta = 0;
        if (zoomLevel > 0) {
            // Positive counterpart of getForwardDelta; zero at level 0.
            delta = zoomToFov(zoomLevel - 1) - zoomToFov(zoomLevel);
        }
        return delta;
    }

    /**
     * 应用指定的视角(缩放)
     */
    public void applyZoom(GL10 gl, float delta) {
        float min = scaleAt(0);
        float max = scaleAt(zoomScales.length - 1);

        // Keeps fov between the level-2 fov as lower bound and the level-0 fov as upper bound.
        fov = Math.max(Math.min(min, fov + delta), max);

        applyProjection(gl);

        // Inverts zoomToFov: level = (1 - fov / base) · 2 / 0.7. Base 90 and fov 58.5 give 0.35 ·
        // 2 / 0.7 = 1; clamping to 0..2 absorbs rounding from the ceiled base.
        this.zoomLevel = (1 - fov / computeRadius(REFERENCE_SIZE, viewport[3])) * 2 / 0.7f;
        if (this.zoomLevel > 2) {
            this.zoomLevel = 2;
        }
        if (this.zoomLevel < 0) {
            this.zoomLevel = 0;
        }
        notifyCameraChange();
    }

    /**
     * 根据手势旋转视图
     */
    public void dragRotate(GL10 gl, float yaw, float x, float y) {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);

        // Unprojecting with an identity model gives the touch direction in camera space; atan of
        // x/z and y/z are its horizontal and vertical angles before the zoom.
        Vec3 source = GeoMath.unproject(x, y, identity, projectionMatrix, viewport);
        double bearing1 = Math.atan(source.x / source.z);
        double view1 = Math.atan(source.y / source.z);

        // The yaw argument is used as the fov delta; after the projection changes, the same pixel
        // maps to a new direction.
        applyZoom(gl, yaw);

        Vec3 target = GeoMath.unproject(x, y, identity, projectionMatrix, viewport);

        double bearing2 = Math.atan(target.x / target.z);
        double view2 = Math.atan(target.y / target.z);

        // Turning the camera by the angle difference keeps the scene point under the finger in
        // place across the zoom.
        bearing2 = Math.toDegrees(bearing2 - bearing1);
        view2 = Math.toDegrees(view2 - view1);

        addPitch(-(float) view2);
        rotateYaw((float) bearing2);
    }

    /**
     * 重置到初始缩放级
     */
    public void resetZoom(GL10 gl) {
        zoomLevel = 0;
        // fov becomes the base value and the projection is rebuilt; no listener call happens.
        updateFov();
        applyProjection(gl);
    }

    /**
     * 判断是否最大
     */
    public boolean isMaxZoom() {
        if (zoomLevel >= zoomScales.length - 1) {
            return true;
        }
        return false;
    }

    private void applyProjection(GL10 gl) {
        EventBus.getInstance().post(11, null);
        setPerspective(gl, cameraX, cameraY, cameraZ);
    }

    public float getFov() {
        return fov;
    }

    /**
     * 获取初始视角与当前视角的比例
     *
     * @return 缩放系数
     */
    public float getScaleRatio() {
        float min = scaleAt(0);
        // 1 at level 0, growing as fov narrows; at level 2 it is 1 / 0.3, about 3.33.
        return min / fov;
    }

    public float getCameraX() {
        return cameraX;
    }

    /**
     * 获取当前缩放级
     */
    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setPerspective(GL10 gl, float left, float right, float zfar) {
        // Stored so applyProjection can rebuild with a new fov; left, right and zfar are used as
        // aspect, near and far.
        cameraX = left;
        cameraY = right;
        cameraZ = zfar;

        float aspect = left;

        float top = right;

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        GLU.gluPerspective(gl, fov, aspect, right, zfar);

        // The factor equals π/360, so ztop is near · tan(fov / 2), the near plane's half-height.
        float ztop = top * (float) Math.tan(fov * 0.008726646259971648);

        float zbottom = -ztop;
        float zleft = zbottom * aspect;
        float zright = ztop * aspect;
        // Perspective depth terms (far + near) / (near - far) and 2 · near · far / (near - far).
        float z0 = (zfar + top) / (top - zfar);
        float z1 = (2 * top * zfar) / (top - zfar);
        float y = 2 * top / (ztop - zbottom);
        float x = 2 * top / (zright - zleft);

        // Written column-major as android.opengl.Matrix expects; elements 8 and 9 come out 0
        // because the frustum is symmetric.
        projectionMatrix[0] = x;
        projectionMatrix[1] = projectionMatrix[2] = projectionMatrix[3] = 0;
        projectionMatrix[4] = 0;
        projectionMatrix[5] = y;
        projectionMatrix[6] = projectionMatrix[7] = 0;
        projectionMatrix[8] = (zright + zleft) / (zright - zleft);
        projectionMatrix[9] = (ztop + zbottom) / (ztop - zbottom);
        projectionMatrix[10] = z0;
        projectionMatrix[11] = -1;
        projectionMatrix[12] = 0;
        projectionMatrix[13] = 0;
        projectionMatrix[14] = z1;
        projectionMatrix[15] = 0;
    }


    /**
     * 计算参考尺寸在指定屏幕高度下对应的视角（角度制）
     *
     * @param screenPixelsY 窗口高度
     */
    private float computeRadius(float size, int screenPixelsY) {
        // Fov in whole degrees, rounded up: 2 · atan(height / zoom / 2 / 300). Height 1200 and
        // zoom 2 give atan(1) = 45, so 90.
        return (float) Math.ceil(2.0 * Math.toDegrees(Math.atan(screenPixelsY / zoom / 2f / REFERENCE_SIZE)));
    }

    /**
     * 计算指定索引对应的缩放级别下的fov
     */
    private float scaleAt(int index) {
        float r = computeRadius(REFERENCE_SIZE, viewport[3]);
        // Multipliers 1, 0.65 and 0.3 equal zoomToFov at levels 0, 1 and 2.
        float s = r * zoomScales[index];
        return s;
    }

    /**
     * 计算指定缩放级对应的fov
     */
    private float zoomToFov(float zoomLevel) {
        float r = computeRadius(REFERENCE_SIZE, viewport[3]);
        // Each whole level removes 0.35 of the base: base 90 gives 90, 58.5, 27.
        float s = (float) (r * (1 - zoomLevel * 0.7 / 2));
        return s;
    }

    /**
     * 获取视景体的6个平面
     */
    public float[][] getFrustumPlanes(float[] model) {
        float[] m = viewMatrix;
        float[] mv = new float[16];
        float[] mvp = new float[16];

        // mvp = projection · view · model; the multiply order matters.
        Matrix.multiplyMM(mv, 0, m, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, mv, 0);

        // Each plane is the fourth matrix row plus or minus another row; in column-major storage
        // row i is elements i, i+4, i+8, i+12. Dividing by the normal's length makes d a signed
        // distance, so a point is inside when a·x + b·y + c·z + d ≥ 0 for all six planes.
        float[][] frustum = new float[6][4];
        float[] viewFrustum = mvp;

        //右平面
        frustum[0][0] = viewFrustum[3] - viewFrustum[0];
        frustum[0][1] = viewFrustum[7] - viewFrustum[4];
        frustum[0][2] = viewFrustum[11] - viewFrustum[8];
        frustum[0][3] = viewFrustum[15] - viewFrustum[12];
        double t1 = Math.sqrt(frustum[0][0] * frustum[0][0] + frustum[0][1] * frustum[0][1] +
                frustum[0][2] * frustum[0][2]);
        frustum[0][0] /= t1;
        frustum[0][1] /= t1;
        frustum[0][2] /= t1;
        frustum[0][3] /= t1;

        //左平面
        frustum[1][0] = viewFrustum[3] + viewFrustum[0];
        frustum[1][1] = viewFrustum[7] + viewFrustum[4];
        frustum[1][2] = viewFrustum[11] + viewFrustum[8];
        frustum[1][3] = viewFrustum[15] + viewFrustum[12];
        double t2 = Math.sqrt(frustum[1][0] * frustum[1][0] + frustum[1][1] * frustum[1][1] +
                frustum[1][2] * frustum[1][2]);
        frustum[1][0] /= t2;
        frustum[1][1] /= t2;
        frustum[1][2] /= t2;
        frustum[1][3] /= t2;


        //下平面
        frustum[2][0] = viewFrustum[3] + viewFrustum[1];
        frustum[2][1] = viewFrustum[7] + viewFrustum[5];
        frustum[2][2] = viewFrustum[11] + viewFrustum[9];
        frustum[2][3] = viewFrustum[15] + viewFrustum[13];
        double t3 = Math.sqrt(frustum[2][0] * frustum[2][0] + frustum[2][1] * frustum[2][1] +
                frustum[2][2] * frustum[2][2]);
        frustum[2][0] /= t3;
        frustum[2][1] /= t3;
        frustum[2][2] /= t3;
        frustum[2][3] /= t3;

        //上平面
        frustum[3][0] = viewFrustum[3] - viewFrustum[1];
        frustum[3][1] = viewFrustum[7] - viewFrustum[5];
        frustum[3][2] = viewFrustum[11] - viewFrustum[9];
        frustum[3][3] = viewFrustum[15] - viewFrustum[13];
        double t4 = Math.sqrt(frustum[3][0] * frustum[3][0] + frustum[3][1] * frustum[3][1] +
                frustum[3][2] * frustum[3][2]);
        frustum[3][0] /= t4;
        frustum[3][1] /= t4;
        frustum[3][2] /= t4;
        frustum[3][3] /= t4;

        //远平面
        frustum[4][0] = viewFrustum[3] - viewFrustum[2];
        frustum[4][1] = viewFrustum[7] - viewFrustum[6];
        frustum[4][2] = viewFrustum[11] - viewFrustum[10];
        frustum[4][3] = viewFrustum[15] - viewFrustum[14];
        double t5 = Math.sqrt(frustum[4][0] * frustum[4][0] + frustum[4][1] * frustum[4][1] +
                frustum[4][2] * frustum[4][2]);
        frustum[4][0] /= t5;
        frustum[4][1] /= t5;
        frustum[4][2] /= t5;
        frustum[4][3] /= t5;

        //近平面
        frustum[5][0] = viewFrustum[3] + viewFrustum[2];
        frustum[5][1] = viewFrustum[7] + viewFrustum[6];
        frustum[5][2] = viewFrustum[11] + viewFrustum[10];
        frustum[5][3] = viewFrustum[15] + viewFrustum[14];
        double t6 = Math.sqrt(frustum[5][0] * frustum[5][0] + frustum[5][1] * frustum[5][1] +
                frustum[5][2] * frustum[5][2]);
        frustum[5][0] /= t6;
        frustum[5][1] /= t6;
        frustum[5][2] /= t6;
        frustum[5][3] /= t6;

        return frustum;
    }

    public float[] getProjectionMatrix() {
        return projectionMatrix;
    }

    /**
     * 将指定点投影为屏幕点
     */
    public float[] project(float[] m, Point3D point) {
        float[] result = new float[3];

        // m is the caller's model-view; result holds window x, y and depth, with y counted from
        // the bottom of the viewport as in GL.
        GLU.gluProject(point.x, point.y, point.z, m, 0, projectionMatrix, 0, viewport, 0, result, 0);

        return result;
    }

    public void setViewport(GL10 gl, int left, int top, int width, int height) {
        // The viewport origin is always 0,0.
        gl.glViewport(0, 0, width, height);
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = width;
        viewport[3] = height;
        // A new height changes the base fov, so fov is recomputed, and addPitch(0) re-clamps pitch
        // to the cap for the new shape; the projection is not rebuilt here.
        updateFov();
        addPitch(0);
    }

    public int[] getViewport() {
        return viewport;
    }

    public void setCameraChangeListener(StreetViewPanorama.OnStreetViewPanoramaCameraChangeListener listener) {
        cameraListener = listener;
    }

    private void notifyCameraChange() {
        if (cameraListener != null) {
            // Dispatches only when some value moved more than 0.001 since the last dispatch.
            if (Math.abs(lastPitch - pitch) > 0.001 || Math.abs(lastYaw - yaw) > 0.001
                    || Math.abs(lastZoom - zoomLevel) > 0.001) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                // The runnable reads the fields when it runs, so it reports the state at that
                // moment; pitch is negated for outside callers.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraListener != null) {
                            cameraListener.onStreetViewPanoramaCameraChange(
                                    new StreetViewPanoramaCamera(zoomLevel, -pitch, yaw));
                        }
                    }
                });
                lastPitch = pitch;
                lastYaw = yaw;
                lastZoom = zoomLevel;
            }
        }
    }
}
