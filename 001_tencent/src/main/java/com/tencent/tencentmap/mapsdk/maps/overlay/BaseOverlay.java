/*
 * Builds a textured quad for a bitmap: it sizes a power-of-two texture, sets quad vertices
 * relative to the origin, and sets texture coordinates covering only the bitmap's part of the
 * texture. Drawing reuses those buffers with the current texture id.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.tencent.map.lib.gl.GlUtil;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap drawn as a GL quad about the origin: centred on it for layout 1, standing on it
 * otherwise. The bitmap is copied into a power-of-two texture unless a texture name is given.
 */
public class BaseOverlay {
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    protected int textureId;
    protected int width;
    protected int height;
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BaseOverlay() {
    }

    public BaseOverlay(GL10 gl, Bitmap bitmap, int layout, int textureName) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Rounds up to a power of two with a floor of 4, e.g. width 100 gives
        // highestOneBit(99)=64, shifted to 128, and width 1 gives 4.
        int textureWidth = Integer.highestOneBit(Math.max(2, width - 1)) << 1;
        int textureHeight = Integer.highestOneBit(Math.max(2, height - 1)) << 1;
        float halfWidth = width / 2f;
        // Layout 1 puts the quad's centre on the origin, e.g. height 40 runs from 20 down to -20;
        // otherwise it runs from 40 down to 0.
        float top = layout == 1 ? height / 2f : height;
        float bottom = top - height;
        // Corners in order: top-left, bottom-left, bottom-right, top-right, matching the texture
        // coordinates below.
        vertexBuffer = GlUtil.makeFloatBuffer(new float[] {-halfWidth, top, 0, -halfWidth, bottom, 0, halfWidth, bottom, 0, halfWidth, top, 0});
        // The share of the texture the bitmap fills, e.g. 100/128 = 0.78125, so the padding is
        // never sampled.
        float u = (float) width / textureWidth;
        float v = (float) height / textureHeight;
        texCoordBuffer = GlUtil.makeFloatBuffer(new float[] {0, 0, 0, v, u, v, u, 0});
        textureId = textureName;
        // A non-zero name means the texture already exists; otherwise the bitmap is drawn at the
        // top-left of a padded copy and uploaded, and the id stays 0 if the copy cannot be made.
        if (textureName == 0) {
            Bitmap padded = MapUtils.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            if (padded != null) {
                new Canvas(padded).drawBitmap(bitmap, 0, 0, paint);
                textureId = GlUtil.loadTexture(gl, padded);
                padded.recycle();
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void draw(GL10 gl) {
        GlUtil.drawQuad(gl, textureId, vertexBuffer, texCoordBuffer);
    }
}
