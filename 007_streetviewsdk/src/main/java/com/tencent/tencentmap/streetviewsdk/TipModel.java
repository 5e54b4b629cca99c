/*
 * Builds an open box in front of the camera, textures it with a capture of the current frame, and
 * pushes it forward while fading it out. buildTipModel must run first: it sizes the box from the
 * viewport and stores focusDistance and vertexList. startAnimation then uses them to scale the
 * move and to project every vertex into screen texture coordinates. Each drawAnimated call
 * captures the frame once per run, then moves and fades the box over 1500 ms. It dispatches event
 * 20 on each animated frame and event 2 once when time runs out.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.RectF;
import android.opengl.Matrix;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 盒子模型，以当前画面截图作为纹理，播放前推渐隐动画，用于tip显示
 */
public class TipModel extends GlRenderable {

    private float alpha;

    private float pitchAngle;

    private float yawAngle;

    /**
     * Total forward move reached at the end of the animation, in the same units as currentMove.
     */
    private float animDistance;

    /**
     * Eased move so far; drawAnimated divides it by 250 before translating.
     */
    private float currentMove;

    /**
     * Box depth set by buildBoxVertices, also used to scale the move in startAnimation.
     */
    private float focusDistance;

    // 上一次动画已经结束，仅finish一次
    private boolean animationEnded;

    // 在纹理首次绘制之后，记录纹理id
    private int textureId;

    // 防止反复捕获纹理
    private boolean textureCaptured;

    /**
     * 0 means not started; the first drawAnimated stamps the clock.
     */
    private long animStartTime;

    // 保存顶点列表，用于计算纹理坐标
    private PointList vertexList;

    private int getViewWidth() {
        int[] viewport = StreetViewCamera.getInstance().getViewport();
        return viewport[2];
    }

    private int getViewHeight() {
        int [] viewport = StreetViewCamera.getInstance().getViewport();
        return viewport[3];
    }

    /**
     * The inner rectangle reaches 15 units to each side of the axis, and the box is fitted to the
     * viewport height with vy 5.
     */
    public void buildTipModel() {
        final int ROAD_WID = 15;
        float viewWid = getViewWidth();
        RectF innerRect = computeInnerRect(ROAD_WID, viewWid);
        Logger.log("tip model Height:" + getViewHeight());
        vertexList = buildBoxVertices(0, 5, getViewHeight(), innerRect);
    }

    /**
     * Clears the clock, capture flag and end flag, so the next drawAnimated captures a fresh frame
     * and restarts timing.
     */
    public void startAnimation(float moveDistance, float yaw, float pitch, float roadWid) {
        yawAngle = yaw;
        pitchAngle = pitch;
        // 绘制动画至少移动50
        moveDistance = Math.max(50, moveDistance);
        animDistance = moveDistance * focusDistance / StreetViewCamera.getInstance().getDefaultDistance();
        applyTextureCoords(vertexList, yaw, pitch);
        currentMove = 0;
        animStartTime = 0;
        textureCaptured = false;
        animationEnded = false;
    }

    /**
     * Spans x from -roadWid to roadWid and y from 0 up to twice a half height. That half height is
     * roadWid times 1.5 divided by the camera aspect ratio.
     */
    private RectF computeInnerRect(float roadWid, float viewWid) {
        final float HWSCALE = 1.5f;
        float innerHalfWid = roadWid;
        float innerHalfHei = innerHalfWid * HWSCALE / StreetViewCamera.getInstance().getAspectRatio();
        RectF innerRect = new RectF(-innerHalfWid, innerHalfHei * 2, innerHalfWid, 0);
        return innerRect;
    }

    private float getFocusLength() {
        float focusLen = StreetViewCamera.getInstance().getDefaultDistance();
        return focusLen;
    }

    /**
     * The near face keeps the inner rectangle's size, and extents at depth are scaled by
     * (fl+depth)/fl. depth is chosen so that the lower extent y2 scales up to ch, making the
     * factor ch/y2. For example, height 800 and vy 5 give ch 795, y2 5 and a factor of 159,
     * whatever fl is.
     */
    private PointList buildBoxVertices(float vx, float vy, float height, RectF innerRect) {
        float x1 = Math.abs(vx - innerRect.left);
        float x2 = Math.abs(innerRect.right - vx);

        float y1 = Math.abs(vy - innerRect.top);
        float y2 = Math.abs(innerRect.bottom - vy);

        // 固定正视靠近镜头的面，然后根据透视关系计算远处的盒子
        float ch = height - vy;
        float fl = getFocusLength();
        float depth = (ch - y2) * fl / y2;
        float h1 = (fl + depth) / fl * y1, h2 = (fl + depth) / fl * y2;
        float totalHeight = h1 + h2;
        float w1 = (fl + depth) / fl * x1, w2 = (fl + depth) / fl * x2;
        float totalWidth = w1 + w2;

        float xLength = totalWidth;
        float yLength = totalHeight;
        focusDistance = depth;

        // 盒子与摄像机中轴的关系
        float left = -w1;
        float top = Math.abs(h1 - vy);
        float right = left + xLength;
        float bottom = top - yLength;

        PointList vList = buildBox(left, top, right, bottom, focusDistance);
        return vList;
    }

    /**
     * Builds five gridded faces (back, left, top, right, bottom) and no front face, centered on z
     * = 0. The back has 12x12 cells, and each side has 12 cells across by 108 along z. That gives
     * 169 + 4*1417 = 5837 vertices, which fits short indices.
     */
    private PointList buildBox(float left, float top, float right, float bottom, float zLength) {
        PointList vList = new PointList();

        ArrayList<Integer> indices = new ArrayList<>();
        float zNear = zLength / 2;
        float zFar = -zLength / 2;
        float unitX = Math.abs(left - right) / 12.0f;
        float unitY = Math.abs(top - bottom) / 12.0f;
        float unitZ = Math.abs(zNear - zFar) / 108.0f;

        // 背面
        addQuadIndices(indices, vList.size(), 12, 12);
        for (int i = 0; i <= 12; i++) { // y
            for (int j = 0; j <= 12; j++) { // x
                float x = left + j * unitX;
                float y = bottom + i * unitY;
                Point3D v = new Point3D(x, y, zFar);
                vList.addPoint(v);
            }
        }

        // 左面
        addQuadIndices(indices, vList.size(), 12, 108);
        // Rows run along z, with 13 vertices per row along y, matching segmentWid 12 and
        // segmentHei 108 in the index grid.
        for (int j = 0; j <= 108; j++) { // z
            for (int i = 0; i <= 12; i++) { // y
                float y = top - i * unitY;
                float z = zNear - j * unitZ;
                Point3D v = new Point3D(left, y, z);
                vList.addPoint(v);
            }
        }

        // 上面
        addQuadIndices(indices, vList.size(), 12, 108);
        for (int i = 0; i <= 108; i++) { // z
            for (int j = 0; j <= 12; j++) { // x
                float x = left + j * unitX;
                float z = zFar + i * unitZ;
                Point3D v = new Point3D(x, top, z);
                vList.addPoint(v);
            }
        }

        // 右面
        addQuadIndices(indices, vList.size(), 12, 108);
        for (int j = 0; j <= 108; j++) { // z
            for (int i = 0; i <= 12; i++) { // y
                float z = zFar + j * unitZ;
                float y = top - i * unitY;
                Point3D v = new Point3D(right, y, z);
                vList.addPoint(v);
            }
        }

        // 下面
        addQuadIndices(indices, vList.size(), 12, 108);
        for (int i = 0; i <= 108; i++) { // z
            for (int j = 0; j <= 12; j++) { // x
                float x = left + j * unitX;
                float z = zNear - i * unitZ;
                Point3D v = new Point3D(x, bottom, z);
                vList.addPoint(v);
            }
        }

        // Indices are narrowed to short; the largest index here is 5836.
        setVertices(vList.toFloatArray());
        short[] indArr = new short[indices.size()];
        for (int index = 0; index < indArr.length; index++) {
            indArr[index] = indices.get(index).shortValue();
        }
        setIndices(indArr);
        return vList;
    }

    /**
     * Each grid row holds segmentWid+1 vertices, and each cell adds two triangles, (i2,i0,i1) and
     * (i1,i3,i2). With base 0 and width 12, the first cell uses 0, 1, 13 and 14.
     */
    private void addQuadIndices(ArrayList<Integer> indices, int startIndex, int segmentWid, int segmentHei) {
        for (int i = 0; i < segmentHei; i++) {
            for (int j = 0; j < segmentWid; j++) {
                int i0 = startIndex + i * (segmentWid + 1) + j;
                int i1 = i0 + 1;
                int i2 = startIndex + (i + 1) * (segmentWid + 1) + j;
                int i3 = i2 + 1;

                indices.add(i2);
                indices.add(i0);
                indices.add(i1);
                indices.add(i1);
                indices.add(i3);
                indices.add(i2);
            }
        }
    }

    /**
     * Projects each vertex through the yaw then pitch rotations into window coordinates, then
     * divides by the power-of-two texture size, so u and v address the captured frame.
     */
    private void applyTextureCoords(PointList vList, float yaw, float pitch) {
        float[] textureCoords = new float[vList.size() * 2];
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, yaw, 0, 1, 0);
        Matrix.rotateM(modelMatrix, 0, pitch, 1, 0, 0);
        int width = GeometryUtil.nextPowerOfTwo(getViewWidth());
        int height = GeometryUtil.nextPowerOfTwo(getViewHeight());
        // 纹理填充比例，i.e. viewport的尺寸与generated texture的尺寸比值
        float MAX_U = (float) getViewWidth() / width, MAX_V = (float) getViewHeight() / height;
        float MIN_U = 0, MIN_V = 0;
        for (int index = 0; index < vList.size(); index++) {
            float[] win = StreetViewCamera.getInstance().project(modelMatrix, vList.getPoint(index));
            int startTextureIndex = index * 2;
            float x = win[0], y = win[1];
            float u = x / width;
            float v = y / height;
            // Clamps u and v to the part of the texture the viewport fills: a 720-wide view in a
            // 1024 texture caps u at about 0.70.
            if (u > MAX_U) u = MAX_U;
            if (u < MIN_U) u = MIN_U;
            if (v > MAX_V) v = MAX_V;
            if (v < MIN_V) v = MIN_V;
            textureCoords[startTextureIndex] = u;
            textureCoords[startTextureIndex + 1] = v;
        }
        setTextureCoordinates(textureCoords);
    }

    /**
     * Reads the viewport from the framebuffer's lower-left corner, then uploads it with both the
     * power-of-two size and the view size.
     */
    public void captureTexture(GL10 gl) {
        textureCaptured = true;
        IntBuffer ib = GeometryUtil.readPixels(gl, 0, 0, getViewWidth(), getViewHeight());
        int viewWid = getViewWidth();
        int viewHei = getViewHeight();
        int width = GeometryUtil.nextPowerOfTwo(viewWid);
        int height = GeometryUtil.nextPowerOfTwo(viewHei);
        textureId = BitmapUtils.uploadTexture(gl, width, height, viewWid, viewHei, ib);
    }

    public void releaseTexture(GL10 gl) {
        BitmapUtils.deleteTexture(gl, textureId);
    }

    public void drawAnimated(GL10 gl) {
        // 在三维渲染之后捕获当前的帧作为纹理
        if (!textureCaptured) {
            captureTexture(gl);
        }

        // Timing starts from the first drawn frame rather than from startAnimation.
        if (animStartTime == 0) {
            animStartTime = System.currentTimeMillis();
        }

        gl.glPushMatrix();
        // 清除当前matrix的状态
        gl.glLoadIdentity();
        gl.glRotatef(yawAngle, 0, 1, 0);
        gl.glRotatef(pitchAngle, 1, 0, 0);
        // Translates along eye z after the yaw and pitch rotations, scaled down by 250; the model
        // is then shrunk by 0.004.
        gl.glTranslatef(0, 0, currentMove / 250.0f);
        float scalef = 0.004f;
        gl.glScalef(scalef, scalef, scalef);
        // Uses the alpha computed by the previous frame's step.
        setColor(1, 1, 1, alpha);
        super.drawWithTexture(gl, textureId);

        long duration = System.currentTimeMillis() - animStartTime;

        // After 1500 ms, the move and alpha keep their last values, and event 2 is sent only once,
        // guarded by animationEnded.
        if (duration > 1500L) {
            if (!animationEnded) {
                Logger.log("发送EVENT_MOVE_ANIMATION_END");
                EventDispatcher.getInstance().dispatchEvent(2);
                animationEnded = true;
            }
        } else {
            // At 750 ms, progress is 0.5, so the move is 0.75 of animDistance and alpha is 1 -
            // 0.0625 = 0.9375.
            currentMove = (float) EasingUtil.easeOutQuad(duration, 0f, animDistance, 1500L);

            // 渐隐动画
            alpha = 1 - (float) EasingUtil.easeInQuart(duration, 0, 1, 1500L);
            EventDispatcher.getInstance().dispatchEvent(20);
        }
        gl.glPopMatrix();
    }
}
