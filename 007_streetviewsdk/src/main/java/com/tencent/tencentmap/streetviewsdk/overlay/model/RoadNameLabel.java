/*
 * Draws a road name as a flat, textured quad in the horizontal plane, rotated about the Y axis by
 * a given angle and moved by a fixed offset. The name is rendered to a bitmap twice: in the
 * constructor to size the quad and its UV range, and again in getTextureBm for the texture, which
 * is cached under the name.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;

import javax.microedition.khronos.opengles.GL10;

public class RoadNameLabel extends TextureStateItem
{
    private String roadName;
    private float rotationAngle;
    /**
     * The corners sit at x=±0.2 with y=0; buildQuad sets z of the first two corners, so the quad
     * spans z from -len to 0. The array is created per instance, so these edits stay local to one
     * label.
     */
    final private float[] quadVertices = new float[] {
        -0.2f, 0.0f, 0.0f,
         0.2f, 0.0f, 0.0f,
        -0.2f, 0.0f, 0.0f,
         0.2f, 0.0f, 0.0f,
    };
    final private short[] quadIndices = new short[] { 1, 0, 2, 2, 3, 1 };
    public RoadNameLabel(String roadName, float angle){
        rotationAngle = angle;
        this.roadName = roadName;
        buildQuad(roadName);
    }

    private void buildQuad(String roadName) {
        Bitmap roadNameTexture = renderRoadName(roadName);
        int textHei = roadNameTexture.getHeight();
        // Length follows text height: a 120 px bitmap gives 0.24 units along -z, while the width
        // stays fixed at 0.4.
        float ROAD_NAME_LEN = textHei * 0.002f;
        quadVertices[2] = -ROAD_NAME_LEN;
        quadVertices[5] = -ROAD_NAME_LEN;
        setVertices(quadVertices);
        setIndices(quadIndices);

        /* 根据纹理长宽，调整映射 */
        int srcWid = roadNameTexture.getWidth();
        int srcHei = roadNameTexture.getHeight();
        int targetWid = GeometryUtil.nextPowerOfTwo(srcWid);
        int targetHei = GeometryUtil.nextPowerOfTwo(srcHei);;
        float uScale = (float)roadNameTexture.getWidth() / targetWid;
        float vScale = (float)roadNameTexture.getHeight() / targetHei;
        // This bitmap is only measured, so it is recycled here.
        roadNameTexture.recycle();

        // v=0 falls on the far edge at z=-len and vScale on the near edge at z=0.
        float[] uvs = {
            0, 0, uScale, 0,
            0, vScale, uScale, vScale,
        };
        setTextureCoordinates(uvs);
    }

    private Bitmap renderRoadName(String roadName){
        return BitmapUtils.createOutlinedTextBitmap(roadName, 100.0f, Color.WHITE, Color.BLACK);
    }

    @Override
    protected boolean onDraw(GL10 gl) {
        // Starting from identity on every draw keeps the rotation and offset from stacking across
        // frames.
        Matrix.setIdentityM(mModelMatrix, 0);
        rotatef(gl, 360.0f - rotationAngle, 0, 1, 0);
        translatef(gl, 0, 0.1f, -1.5f);
        return isVisibility();
    }

    @Override
    public void draw(GL10 gl, TextureCache textureCache) {
        // A half-grey, half-transparent tint applies only to this draw and is then reset to opaque
        // white.
        setColor(0.5f, 0.5f, 0.5f, 0.5f);
        super.draw(gl, textureCache);
        setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // Labels with the same name share one cache entry.
        return this.roadName;
    }

    @Override
    protected Bitmap getTextureBm(int state) {
        Bitmap  roadNameTexture = renderRoadName(roadName);
        Bitmap afterAdaptTex = BitmapUtils.toPowerOfTwo(roadNameTexture);
        roadNameTexture.recycle();
        return afterAdaptTex;
    }

    @Override
    protected boolean canbeTestHint() {
        return false;
    }
}
