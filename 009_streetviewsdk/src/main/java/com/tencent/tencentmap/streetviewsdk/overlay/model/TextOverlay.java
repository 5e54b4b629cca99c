/*
 * Draws a text label as a textured quad that lies flat on the ground plane, turned to a stored
 * heading. The constructor renders the text once to measure it, sizes the quad's depth and
 * texture-coordinate limits from that bitmap, then recycles it. getTextureBm renders the same text
 * again whenever the texture bitmap is requested. onDraw rebuilds the model transform from the
 * stored angle, and draw tints the quad half-transparent grey for its own pass.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.BitmapUtils;

import javax.microedition.khronos.opengles.GL10;

public class TextOverlay extends TextureStateItem {

    private float rotationAngle;
    private String text;


    public TextOverlay(String labelText, float rotationAngle) {
        this.rotationAngle = rotationAngle;
        this.text = labelText;
        buildLabel(labelText);
    }

    /**
     * Four x,y,z corners, 0.4 units wide at y = 0. Field initializers run before the constructor
     * body, so this array already exists when buildLabel edits it.
     */
    private final float[] quadVertices = {
            -0.2f, 0.0f, 0.0f,
            0.2f, 0.0f, 0.0f,
            -0.2f, 0.0f, 0.0f,
            0.2f, 0.0f, 0.0f
    };
    private final short[] quadIndices = {1, 0, 2, 2, 3, 1};

    private void buildLabel(String label) {
        Bitmap textBitmap = renderText(label);
        // Quad height follows the rendered text height
        float scale = textBitmap.getHeight() * 0.002f;
        // A bitmap 120 pixels high gives a scale of 0.24, so vertices 0 and 1 move to z = -0.24
        // while vertices 2 and 3 stay at z = 0.
        quadVertices[2] = -scale;
        quadVertices[5] = -scale;
        setVertices(quadVertices);
        setIndices(quadIndices);
        int fullW = textBitmap.getWidth();
        int fullH = textBitmap.getHeight();
        int texW = GeometryUtil.nextPowerOfTwo(fullW);
        int texH = GeometryUtil.nextPowerOfTwo(fullH);
        // The u and v maxima are the bitmap's fraction of its power-of-two size, so only the
        // rendered text area is sampled.
        float uMax = (float) textBitmap.getWidth() / texW;
        float vMax = (float) textBitmap.getHeight() / texH;
        textBitmap.recycle();
        // Vertex 0 on the far edge gets the bitmap's top-left corner, and vertex 3 gets its
        // bottom-right corner.
        float[] uvs = {
                0, 0,
                uMax, 0,
                0, vMax,
                uMax, vMax
        };
        setTextureCoordinates(uvs);
    }

    private Bitmap renderText(String text) {
        float textSize = 100f;
        return BitmapUtils.createOutlinedTextBitmap(text, textSize, Color.WHITE, Color.BLACK);
    }


    @Override
    protected boolean onDraw(GL10 gl10) {
        // The model matrix is reset on every call so that transforms don't accumulate. The label
        // is then rotated by 360 - rotationAngle about y and moved 0.1 up and 1.5 along -z.
        Matrix.setIdentityM(mModelMatrix, 0);
        rotatef(gl10, 360f - rotationAngle, 0, 1, 0);
        translatef(gl10, 0, 0.1f, -1.5f);
        return isVisibility();
    }

    @Override
    public void draw(GL10 gl10, TextureCache textureCache) {
        // The half-grey, half-alpha tint applies only to this draw, and opaque white is restored
        // afterwards.
        setColor(0.5f, 0.5f, 0.5f, 0.5f);
        super.draw(gl10, textureCache);
        setColor(1, 1, 1, 1);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The label text itself is the identifier, so two labels with the same text report the
        // same value.
        return text;
    }

    @Override
    protected Bitmap getTextureBm(int windowId) {
        Bitmap textBitmap = renderText(text);
        Bitmap bitmap = BitmapUtils.toPowerOfTwo(textBitmap);
        textBitmap.recycle();
        return bitmap;
    }

    @Override
    protected boolean canbeTestHint() {
        return false;
    }
}
