/*
 * Draws a string as a vertical column of characters on a textured quad placed in the 3D panorama
 * scene. renderText rasterizes one character per row as white fill over a black stroke. The
 * constructor uses one throwaway rendering only to size the quad and compute texture coordinates,
 * and getTextureBm renders again whenever the texture is requested, keyed by the text. onDraw
 * turns the quad about the vertical axis by the label's angle and moves it in front of the viewer,
 * and draw applies a half-strength tint around the base draw.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * 文字
 */
public final class TextLabel extends TextureStateItem {

    /**
     * Holds four vertices as x, y, z. The constructor fills in z for the first two from the bitmap
     * height, so the quad spans x from -0.2 to 0.2 and z from minus half-height to 0, with y fixed
     * at 0.
     */
    private final float[] vertices = {-0.2f, 0, 0, 0.2f, 0, 0, -0.2f, 0, 0, 0.2f, 0, 0};

    /**
     * Two triangles, (1,0,2) and (2,3,1), share the edge between vertices 1 and 2.
     */
    private final short[] indices = {1, 0, 2, 2, 3, 1};

    private float rotationAngle;
    private String text;

    public TextLabel(String text, float rotationAngle) {
        this.rotationAngle = rotationAngle;
        this.text = text;

        Bitmap textBitmap = renderText(text);
        // Scales by 0.004 world units per pixel, then halves; for example, a 250-pixel-tall bitmap
        // gives 1.0 and then 0.5, so the quad runs from z -0.5 to 0.
        float height = textBitmap.getHeight() * 0.004f;
        height *= 0.5f;
        vertices[2] = -height;
        vertices[5] = -height;

        setVertices(vertices);
        setIndices(indices);

        final int textureWidth = GeometryUtil.nextPowerOfTwo(textBitmap.getWidth());
        final int textureHeight = GeometryUtil.nextPowerOfTwo(textBitmap.getHeight());
        // The texture is padded to power-of-two sizes, so only this fraction of it holds text; for
        // example, width 140 in a 256 texture gives 0.546875.
        float textureCoordX = (float) textBitmap.getWidth() / textureWidth;
        float textureCoordY = (float) textBitmap.getHeight() / textureHeight;
        textBitmap.recycle();

        // Vertex 0 gets texture corner (0,0) and vertex 3 gets the far corner of the text area,
        // matching the quad's corner order.
        setTextureCoordinates(new float[] {0, 0, textureCoordX, 0, 0, textureCoordY, textureCoordX, textureCoordY});
    }

    /**
     * 根据字符生成bitmap
     **/
    private static Bitmap renderText(String text) {
        final float textSize = 100;
        final int strokeColor = Color.BLACK;
        final int fillColor = Color.WHITE;

        final Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(fillColor);
        // Size 100 passes through BitmapUtils.dipToPx, so the glyph pixel size follows screen
        // density.
        fillPaint.setTextSize(BitmapUtils.dipToPx(textSize));

        final Paint strokePaint = new Paint(fillPaint);
        strokePaint.setColor(strokeColor);
        // The stroke is 2 px wider than the fill and drawn first, so a black rim shows around each
        // white glyph.
        strokePaint.setStrokeWidth(fillPaint.getStrokeWidth() + 2);

        final Paint.FontMetrics fantMetrics = strokePaint.getFontMetrics();
        final float one_line_height = fantMetrics.bottom - fantMetrics.top;
        final float padding = 2;
        // Stacks one line per character with 2 px padding each, plus 2 px at top and bottom; for
        // example, 3 characters at line height 120 give ceil(122*3+4) = 370.
        final int height = (int) Math.ceil((one_line_height + padding) * text.length() + padding * 2);
        // Width is measured from the first character alone, plus 2 px of padding on each side.
        final int width = (int) Math.ceil(strokePaint.measureText(text.substring(0, 1)) + padding * 2);
        // Starting at minus the font's top places the first baseline so that the highest glyph
        // part reaches the top edge.
        float beginY = 0 - fantMetrics.top;

        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        String oneCharacter = null;

        for (int i = 0; i < text.length(); i++) {
            oneCharacter = String.valueOf(text.charAt(i));

            // 绘制描边
            canvas.drawText(oneCharacter, padding, beginY, strokePaint);

            // 绘制文字
            canvas.drawText(oneCharacter, padding, beginY, fillPaint);

            beginY += one_line_height;
        }
        return textBitmap;

    }

    @Override
    protected boolean onDraw(GL10 gl) {
        Matrix.setIdentityM(mModelMatrix, 0);
        rotatef(gl, 360 - rotationAngle, 0, 1, 0);
        translatef(gl, 0, 0.1f, -1.5f);
        return isVisibility();
    }

    @Override
    public void draw(GL10 gl,TextureCache renderParams) {
    	
        // The tint applies only for this draw and is reset to opaque white afterwards, so later
        // draws are unaffected.
        setColor(0.5f, 0.5f, 0.5f, 0.5f);// 设置透明度
        super.draw(gl,renderParams);
        setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The text is the texture key, so labels with equal text get the same key.
        return this.text;
    }

    @Override
    protected Bitmap getTextureBm(int action) {
        Bitmap textBitmap = renderText(this.text);
        Bitmap ret = BitmapUtils.toPowerOfTwo(textBitmap);
        textBitmap.recycle();
        return ret;
    }



    @Override
    protected boolean canbeTestHint() {
        // Labels are excluded from hit testing.
        return false;
    }
}
