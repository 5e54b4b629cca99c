/*
 * Builds a textured vertical billboard that shows a text label in the 3D street view. The
 * constructor renders the text once only to size the quad and to work out how much of a
 * power-of-two texture the text fills, then discards that bitmap. getTextureBm renders the text
 * again whenever a texture is requested, keyed by the text itself. Each frame onDraw rebuilds the
 * model matrix from the stored bearing, and draw tints the item half-gray and half-transparent
 * around the superclass draw.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

public final class LabelSprite extends TextureStateItem {
    private final float[] quadVertices = { -0.2f, 0.0f, 0.0f, +0.2f, 0.0f, 0.0f, -0.2f, 0.0f, 0.0f, +0.2f, 0.0f, 0.0f, };

    private final short[] quadIndices = { 1, 0, 2, 2, 3, 1 };

    private String text;

    private float angle;

    public LabelSprite(String text, float rotation) {
        this.angle = rotation;
        this.text = text;
        Bitmap tbm = renderText(text);
        int th = tbm.getHeight();
        // Quad depth scales with the text bitmap height: a 500-pixel-tall bitmap gives hw = 1.0,
        // so the first two vertices move to z = -1.0 while the other two stay at z = 0.
        float hw = th * 0.002f;
        quadVertices[2] = -hw;
        quadVertices[5] = -hw;
        setVertices(quadVertices);
        setIndices(quadIndices);
        int bmWidth = tbm.getWidth(), bmHeight = tbm.getHeight();

        int paddedWidth = GeometryUtil.nextPowerOfTwo(bmWidth), paddedHeight = GeometryUtil.nextPowerOfTwo(bmHeight);

        float uStart = 0.0f;
        // The text fills only the top-left part of the padded texture, so u and v stop at the
        // bitmap-to-padded ratio; a 130-pixel-wide bitmap padded to 256 gives uEnd of about 0.508.
        float uEnd = (float) tbm.getWidth() / paddedWidth;
        float vStart = 0.0f;
        float vEnd = (float) tbm.getHeight() / paddedHeight;
        // Here the bitmap is needed only for its size; the texture itself comes from getTextureBm.
        tbm.recycle();
        setTextureCoordinates(new float[] { uStart, vStart, uEnd, vStart, uStart, vEnd, uEnd, vEnd, });
    }

    // draws the label vertically, one character per line, with an outline
    private static Bitmap renderText(String label) {
        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setStyle(Paint.Style.FILL);
        p2.setColor(Color.WHITE);
        p2.setTextSize(BitmapUtils.dipToPx(100.0f));

        // The copy keeps the fill paint's size and anti-aliasing; drawing this black stroke first
        // and the white fill over it gives white glyphs with a dark outline.
        Paint p1 = new Paint(p2);
        p1.setColor(Color.BLACK);
        p1.setStrokeWidth(p2.getStrokeWidth() + 2.0f);
        p1.setStyle(Paint.Style.STROKE);

        float strOffset = 0;
        FontMetrics fm = p1.getFontMetrics();
        float lineHeight = fm.bottom - fm.top;

        // Height allows one line plus 2 pixels per character, plus 4 more. Width is measured from
        // the first character only, so the label must be non-empty (substring(0, 1) throws
        // otherwise), and later characters wider than the first can be clipped.
        int h = (int) Math.ceil((fm.bottom - fm.top + 2) * label.length() + 4);
        int w = (int) Math.ceil(p1.measureText(label.substring(0, 1)) + 4);
        int n = 0;

        // A baseline of -fm.top puts the top of the first glyph at the bitmap's top edge.
        float x = 2, y = n + strOffset - fm.top;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bm);
        for (int i = 0; i < label.length(); i++) {
            char cx = label.charAt(i);
            canvas.drawText(String.valueOf(cx), x, y, p1);
            canvas.drawText(String.valueOf(cx), x, y, p2);
            y += lineHeight;
        }
        return bm;
    }

    protected boolean onDraw(GL10 gl) {
        // The matrix is reset on every frame, so rotation and translation do not pile up across
        // frames; the Y-axis rotation uses 360 minus the stored bearing.
        Matrix.setIdentityM(mModelMatrix, 0);
        rotatef(gl, 360-angle, 0, 1, 0);
        translatef(gl, 0.0f, 0.1f, -1.5f);

        return isVisibility();
    }

    public void draw(GL10 gl, TextureCache p) {
        setColor(0.5f, 0.5f, 0.5f, 0.5f);
        super.draw(gl, p);
        // Restoring opaque white means the tint applies only while this item's superclass draw
        // runs.
        setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    protected boolean canbeTestHint() {
        return false;
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The label text is the texture key, so two labels with equal text yield the same key.
        return text;
    }

    @Override
    protected Bitmap getTextureBm(int nSize) {
        // nSize is not used; the text is rendered again and padded to a power of two, and the
        // unpadded bitmap is recycled once the padded copy exists.
        Bitmap bm = renderText(text);
        Bitmap obm = BitmapUtils.toPowerOfTwo(bm);
        bm.recycle();
        return obm;
    }

}
