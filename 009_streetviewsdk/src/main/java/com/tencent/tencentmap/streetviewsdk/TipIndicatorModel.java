/*
 * Builds and animates a direction cue: a box mesh placed in front of the view, textured with a
 * snapshot of the current screen, pushed along z and faded out. buildModel sizes the box from
 * screen height and camera aspect and keeps its depth in scale. start records heading, pitch and
 * travel distance, and maps each vertex to the screen position it projects to. The next
 * drawTipModel call on the GL thread captures the framebuffer into that texture. Then, for 1500
 * ms, each frame advances zOffset, lowers alpha and raises event 20, and event 2 is raised once at
 * the end. buildModel must precede start, which reads mesh and scale.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.RectF;
import android.opengl.Matrix;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class TipIndicatorModel extends GlRenderable {

    /**
     * start clears this flag so every animation takes a new snapshot on its first frame.
     */
    private boolean textureReady;
    private int textureId;

    /**
     * A value of 0 means not started; the first draw sets it, so timing begins at the first frame
     * rather than at start().
     */
    private long animStartTime;

    private float pitch;

    private float heading;
    private float zOffset; // animation motion offset z

    private float alpha;
    private float animEndValue;
    /**
     * Holds the box depth from buildTipMesh; start also uses it to scale the travel distance.
     */
    private float scale;

    private boolean animationEnded;
    private PointList mesh;

    private int getScreenWidth() {
        return StreetViewCamera.getInstance().getViewport()[2];
    }

    private int getScreenHeight() {
        return StreetViewCamera.getInstance().getViewport()[3];
    }

    public void buildModel() {
        final float TIP_WIDTH = 15;
        RectF rect = computeTipRect(TIP_WIDTH, getScreenWidth());
        Logger.log("tip model Height:" + getScreenHeight());
        mesh = buildTipMesh(0, 5, getScreenHeight(), rect);
    }

    /**
     * 移动方向标识开始动画
     * 
     * @param distance 移动距离
     * @param bearing 朝向
     * @param tilt 俯仰角
     * @param roll 横滚角
     */
    public void start(float distance, float bearing, float tilt, float roll) {

        // 重置动画
        heading = bearing;
        pitch = tilt;
        // 动画最终移动距离
        animEndValue = Math.max(50f, distance) * scale / StreetViewCamera.getInstance().getDefaultDistance();
        computeTextureCoordinates(mesh, bearing, tilt);

        // 重置动画参数
        zOffset = 0;
        animStartTime = 0;
        textureReady = false;
        animationEnded = false;
    }

    /**
     * 计算移动方向提示模型<br/>
     * 
     * @param cx 中心点x坐标
     * @param cz 中心点纵向坐标
     * @param pHeight 屏幕高度
     * @param pRect Texture区域
     */
    private PointList buildTipMesh(float cx, float cz, float pHeight, RectF pRect) {
        // Trace for screen height 1000 and aspect 1: the rect is (−15, 45, 15, 0), so left = right
        // = 15, top = 40 and bottom = 5.
        float left = Math.abs(cx - pRect.left);
        float right = Math.abs(pRect.right - cx);
        float top = Math.abs(cz - pRect.top);
        float bottom = Math.abs(pRect.bottom - cz);

        float distzOnView = pHeight - cz;
        // Continuing the trace: z = (995 − 5) × 300 / 5 = 59400, and each side scales by (300 +
        // 59400) / 300 = 199.
        float baseDistance = getBaseDistance();
        // 模型相对基准距离的z轴偏移
        float z = (distzOnView - bottom) * baseDistance / bottom;
        // 按透视关系放大各边
        float scaleX = (baseDistance + z) / baseDistance;
        float scaleY = (baseDistance + z) / baseDistance;
        top *= scaleX;
        bottom *= scaleY;
        bottom += top;
        left *= scaleX;
        right *= scaleY;
        right += left;

        // Continuing the trace: top is 7960, height is 995 + 7960 = 8955 and width is 5970. The
        // box spans x −2985..2985 and y 7955 down to −1000, with depth 59400.
        float height = bottom, width = right;
        scale = z;
        float topY = Math.abs(top - cz);

        float leftX = -left;
        float rightX = leftX + width;

        return buildBoxMesh(leftX, topY, rightX, topY - height, scale);
    }

    /**
     * 构造长方体的顶点坐标数据和顶点索引数据<br/>
     * 
     * @param pLeftX 左边界x
     * @param pTopY 上边界y
     * @param pRightX 右边界x
     * @param pBottomY 下边界y
     * @param pZoffset 长方体在z轴方向的深度
     * @return [PointList] 顶点坐标
     */
    private PointList buildBoxMesh(float pLeftX, float pTopY, float pRightX, float pBottomY, float pZoffset) {
        PointList vertexes = new PointList();
        int sliceX = 12;
        int sliceY = 12;
        // Depth gets 108 slices against 12 for x and y. That gives 169 + 4 × 1417 = 5837 vertices,
        // so the largest index, 5836, fits in a short; more slices must keep the total under
        // 32768.
        int sliceZ = 12 * 9;
        float zFront = pZoffset / 2, zBack = -pZoffset / 2;

        ArrayList<Integer> indexes = new ArrayList<Integer>();
        // This is 0 for the first face; each later face records the running vertex count so its
        // indices point past the earlier faces.
        int offsetIndex = vertexes.size();

        float xDiffStep = Math.abs(pLeftX - pRightX) / sliceX;
        float yDiffStep = Math.abs(pTopY - pBottomY) / sliceY;
        float zDiffStep = Math.abs(zFront - zBack) / sliceZ;

        // 正面三角形
        addQuadIndices(indexes, offsetIndex, sliceX, sliceY);
        // Vertices go in row by row, sliceX + 1 per row, which is the layout the index call above
        // assumes.
        for (int i = 0; i <= sliceY; ++i) {
            for (int j = 0; j <= sliceX; j++) {
                vertexes.addPoint(new Point3D(pLeftX + j * xDiffStep, pBottomY + i * yDiffStep, zBack));
            }
        }
        // 左侧三角形
        offsetIndex = vertexes.size(); // 指定左侧表面三角形在顶点范围中的位置
        addQuadIndices(indexes, offsetIndex, sliceX, sliceZ);
        for (int i = 0; i <= sliceZ; ++i) {
            for (int j = 0; j <= sliceX; j++) {
                vertexes.addPoint(new Point3D(pLeftX, pTopY - j * yDiffStep, zFront - i * zDiffStep));
            }
        }
        // 顶部三角形
        offsetIndex = vertexes.size(); // 指定顶部表面三角形在顶点范围中的位置
        addQuadIndices(indexes, offsetIndex, sliceX, sliceZ);
        for (int i = 0; i <= sliceZ; ++i) {
            for (int j = 0; j <= sliceX; j++) {
                vertexes.addPoint(new Point3D(pLeftX + j * xDiffStep, pTopY, zBack + i * zDiffStep));
            }
        }
        // 右侧三角形
        offsetIndex = vertexes.size(); // 指定右侧表面三角形在顶点范围中的位置
        addQuadIndices(indexes, offsetIndex, sliceX, sliceZ);
        for (int i = 0; i <= sliceZ; ++i) {
            for (int j = 0; j <= sliceX; j++) {
                vertexes.addPoint(new Point3D(pRightX, pTopY - j * yDiffStep, zBack + i * zDiffStep));
            }
        }
        // 底部三角形
        offsetIndex = vertexes.size(); // 指定底部表面三角形在顶点范围中的位置
        addQuadIndices(indexes, offsetIndex, sliceX, sliceZ);
        for (int i = 0; i <= sliceZ; ++i) {
            for (int j = 0; j <= sliceX; j++) {
                vertexes.addPoint(new Point3D(pLeftX + j * xDiffStep, pBottomY, zFront - i * zDiffStep));
            }
        }
        // 保存顶点坐标数据
        setVertices(vertexes.toFloatArray());
        // 保存顶点索引数据
        short[] shortIndexes = new short[indexes.size()];
        for (int i = 0; i < shortIndexes.length; ++i) {
            // The cast loses nothing while every index stays below 32768.
            shortIndexes[i] = (short) (int) indexes.get(i);
        }
        // The returned list becomes mesh, and computeTextureCoordinates projects it vertex by
        // vertex.
        setIndices(shortIndexes);
        return vertexes;
    }

    /**
     * 保存四边形（两个三角面）的顶点索引值<br/>
     * 
     * @param pIndexList 索引集合
     * @param pIndexOffsetSize 已保存顶点索引的数量
     * @param pXSlice x方向切片数
     * @param pYSlice y方向切片数
     */
    private void addQuadIndices(ArrayList<Integer> pIndexList, int pIndexOffsetSize, int pXSlice, int pYSlice) {
        int c, n, nc;
        int index1, index2, index3, index4, index5, index6;

        for (int y = 0; y < pYSlice; y++) {
            // Each row holds pXSlice + 1 vertices. With pXSlice 12 and x = y = 0: c = 0, n = 1 and
            // nc = 13, giving triangles (13, 0, 1) and (1, 14, 13) plus the offset.
            for (int x = 0; x < pXSlice; x++) {
                // 当前点A
                c = x + y * (pXSlice + 1);
                // 右侧的点B
                n = c + 1;
                // 下方的点C
                nc = c + (pXSlice + 1);

                // Two triangles to cover the quad:
                // C, A, B
                index1 = pIndexOffsetSize + nc;
                index2 = pIndexOffsetSize + c;
                index3 = pIndexOffsetSize + n;
                // B, C+1, C
                index4 = pIndexOffsetSize + n;
                index5 = pIndexOffsetSize + nc + 1;
                index6 = pIndexOffsetSize + nc;

                // Add triangle indices.
                pIndexList.add(index1);
                pIndexList.add(index2);
                pIndexList.add(index3);

                pIndexList.add(index4);
                pIndexList.add(index5);
                pIndexList.add(index6);
            }
        }
    }

    /**
     * 获取基准距离<br/>
     * 
     * @return [float] camera的默认距离
     */
    private float getBaseDistance() {
        return StreetViewCamera.getInstance().getDefaultDistance();
    }

    /**
     * 构造矩形，需要在视平面上绘制的矩形<br/>
     * 
     * @param r 矩形的半宽
     * @param pWidth 屏幕宽度
     * @return [RectF] 矩形
     */
    private RectF computeTipRect(float r, float pWidth) {
        // With r = 15 the rect spans x −15..15 and y from 0 up to 45 / aspect. top holds the
        // larger value here, and buildTipMesh copes with that through abs.
        float image_ratio = r * 1.5f / StreetViewCamera.getInstance().getAspectRatio();
        return new RectF(-r, image_ratio * 2, r, 0);
    }

    /**
     * 计算移动动画纹理坐标<br/>
     * 这里采用的是纹理模板，使用的纹理都是同一张图片，进度从屏幕外到屏幕中心<br/>
     * 
     * @param pBearing 朝向
     * @param pTilt 俯仰角
     */
    private void computeTextureCoordinates(PointList pList, float pBearing, float pTilt) {
        float[] textureCoordinates = new float[pList.size() * 2];

        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        // Uses the same bearing-then-tilt rotation order that drawTipModel applies before its
        // translate and scale.
        Matrix.rotateM(modelMatrix, 0, pBearing, 0, 1, 0);
        Matrix.rotateM(modelMatrix, 0, pTilt, 1, 0, 0);

        int nearestTexWidth = GeometryUtil.nextPowerOfTwo(getScreenWidth());
        int nearestTexHeight = GeometryUtil.nextPowerOfTwo(getScreenHeight());
        // Window coordinates are divided by the power-of-two texture size and clamped to xRatio
        // and yRatio, the fraction the screen covers. Vertices outside the screen therefore sample
        // the edge.
        float xRatio = (float) getScreenWidth() / nearestTexWidth;
        float yRatio = (float) getScreenHeight() / nearestTexHeight;
        StreetViewCamera instance = StreetViewCamera.getInstance();
        for (int i = 0; i < pList.size(); i++) {
            Point3D vertexPoint = pList.getPoint(i);
            float[] vertex = instance.project(modelMatrix, vertexPoint);

            int index = i * 2;
            float x = vertex[0];
            float y = vertex[1];
            float r = x / nearestTexWidth;
            float r1 = y / nearestTexHeight;
            if (r > xRatio)
                r = xRatio;
            if (r < 0)
                r = 0;
            if (r1 > yRatio)
                r1 = yRatio;
            if (r1 < 0)
                r1 = 0;
            textureCoordinates[index] = r;
            textureCoordinates[index + 1] = r1;
        }
        setTextureCoordinates(textureCoordinates);
    }

    /**
     * 加载纹理<br/>
     * 
     * @param pGl 画笔上下文
     */
    public void loadTexture(GL10 pGl) {
        // Set first so later draws skip the read. The snapshot is whatever the framebuffer holds
        // when drawTipModel calls this, before the tip itself is drawn.
        textureReady = true;
        IntBuffer textureBuf = GeometryUtil.readPixels(pGl, 0, 0, getScreenWidth(), getScreenHeight());
        int bitmapWidth = getScreenWidth();
        int bitmapHeight = getScreenHeight();
        textureId = BitmapUtils.uploadTexture(pGl, GeometryUtil.nextPowerOfTwo(bitmapWidth), GeometryUtil.nextPowerOfTwo(bitmapHeight), bitmapWidth, bitmapHeight, textureBuf);
    }

    /**
     * 删除纹理资源<br/>
     * 
     * @param pGl 画笔上下文
     */
    public void deleteTexture(GL10 pGl) {
        // Deletes only the id from the latest loadTexture, since each load overwrites textureId.
        BitmapUtils.deleteTexture(pGl, textureId);
    }

    /**
     * 绘制移动方向标识动画
     * 
     * @param gl 画笔
     */
    public void drawTipModel(GL10 gl) {
        if (!textureReady) {
            loadTexture(gl);
        }

        // Compute elapsed time since animation start
        long startAnimStart = System.currentTimeMillis();
        if (animStartTime == 0) {
            animStartTime = startAnimStart;
        }

        // 保存栈帧
        gl.glPushMatrix();

        {// 绘制移动方向标识
            // Loading identity drops the camera's matrix so only heading and pitch place the tip;
            // the push and pop keep the caller's matrix intact.
            gl.glLoadIdentity();
            // 旋转ModelMatrix到视图样式
            gl.glRotatef(heading, 0, 1, 0);
            gl.glRotatef(pitch, 1, 0, 0);
            // 沿着z轴平移 zOffset的距离
            gl.glTranslatef(0, 0, zOffset / 250.0f);
            // 这里需要缩放一下图标大小
            float s = 0.004f;
            // The scale shrinks the mesh (depth 59400 becomes 237.6) but not the translation
            // before it, so zOffset / 250 stays unscaled: 19800 gives 79.2. setColor below uses
            // the alpha computed at the end of the previous frame.
            gl.glScalef(s, s, s);
            // 修改模型颜色
            setColor(1f, 1, 1f, alpha);
            // 绘制模型
            super.drawWithTexture(gl, textureId);
        }

        long durationSinceAnimStart = System.currentTimeMillis() - animStartTime; // duration since animation start
        final long animDuration = 1500;
        // 修改alpha值
        // 修改动画进度
        if (durationSinceAnimStart > animDuration) {
            // animationEnded limits event 2 to once per start; afterwards zOffset and alpha keep
            // their last values.
            if (!animationEnded) {
                Logger.log("\u53d1\u9001EVENT_MOVE_ANIMATION_END");
                EventDispatcher.getInstance().dispatchEvent(2);
                animationEnded = true;
            }
        } else {
            // zOffset eases from 0 toward animEndValue, and alpha falls from 1 toward 0, over the
            // 1500 ms. Event 20 is raised on every frame while the animation runs.
            zOffset = (float) EasingUtil.easeOutQuad(durationSinceAnimStart, 0f, animEndValue, animDuration);
            alpha = 1f - (float) EasingUtil.easeInQuart(durationSinceAnimStart, 0f, 1f, animDuration);
            EventDispatcher.getInstance().dispatchEvent(20);
        }
        // 恢复栈帧
        gl.glPopMatrix();
    }

}
