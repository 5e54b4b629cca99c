/*
 * Draws a tappable ground arrow for one heading in the panorama: a flat quad turned to the heading
 * and tilted toward the viewer, textured with an arrow image with the heading key painted on it.
 * Touch events decide whether a press hit the arrow and then report a step count to the
 * StepController listener, either the fixed step given at construction or, once stepReady is set
 * by ArrowHandler, a count from press duration. EventBus codes 16 and 17 are posted when the ready
 * state is set and cleared.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public final class StreetArrow extends Drawable3D {
    /**
     * A quad one unit wide lying in the y = 0 plane from z = 0 to z = -1.5; the indices split it
     * into two triangles.
     */
    private static final float[] vertices = new float[]{
            -0.5f, 0, -1.5f,
            0.5f, 0, -1.5f,
            -0.5f, 0, 0,
            0.5f, 0, 0
    };
    private static final short[] indices = new short[]{
            1, 0, 2, 2, 3, 1
    };

    private static final int TEXTURE_PRESS = 1;
    private static final int TEXTURE_NORMAL = 2;
    private static final int MSG_ACTIVE_CHANGED = 1;
    private float downX;
    private float downY;
    private float heading;
    private String textureKey;
    private int step;
    private StepController.StepListener listener;
    private long pressTime;

    private boolean stepReady;

    private boolean moving;
    private ArrowHandler handler;

    public StreetArrow(StepController.StepListener listener, float heading, int step) {
        this.listener = listener;
        this.heading = heading;
        this.step = step;

        this.setVertices(vertices);
        this.setIndices(indices);
        // The key serves both as texture cache id and as the label drawn into the texture.
        this.textureKey = GeoMath.toTextureKey(heading);

        Point imageSize = ResourceManager.getInstance().getImageSize("street_arrow_normal.png");
        int w = imageSize.x;
        int h = imageSize.y;
        // The texture is padded to power-of-two sides, so coordinates stop at the image's share:
        // 100 px in a 128 texture gives 0.78125.
        int tw = GeoMath.nextPowerOfTwo(w);
        int th = GeoMath.nextPowerOfTwo(h);
        float tcW = w / (float) tw;
        float tcH = h / (float) th;
        this.setTextureCoordinates(new float[]{0, 0, tcW, 0, 0, tcH, tcW, tcH});
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getAction();
        boolean dispath = false;
        float x = e.getX();
        float y = e.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // Only a press that hits the arrow sets moving; a release without it is ignored.
                if (testHint(x, y)) {
                    moving = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - downX;
                float dy = y - downY;
                // Moving more than 20 px from the down point, compared squared against 400,
                // cancels the press.
                if ((dx * dx + dy * dy) > 20 * 20) {
                    resetState();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moving) {
                    break;
                }
                dispath = true;
                if (stepReady) {
                    long dt = System.currentTimeMillis() - pressTime;
                    pressTime = 0;
                    EventBus.getInstance().post(17, null);
                    // One count per 20 ms, capped at 100; r is count · 10 / 100 clamped to 1..10.
                    // 1000 ms gives count 50 and r 5; 100 ms gives count 5, 0 after division,
                    // raised to 1.
                    int count = Math.min(100, (int) ((dt / 20) * 1));
                    // integer division before rounding
                    int r = Math.min(10, Math.max(1, Math.round(count * 10 / 100)));
                    new StringBuilder("移动的step:").append(r);
                    listener.onStep(r);
                } else {
                    listener.onStep(step);
                }
            // ACTION_UP has no break, so after reporting a step it falls into this case and resets
            // state.
            case MotionEvent.ACTION_CANCEL:
                resetState();
                break;
        }
        return dispath;
    }

    private void resetState() {
        moving = false;
        stepReady = false;
        pressTime = 0;
        // Event 17 is posted on every reset, including after each release.
        EventBus.getInstance().post(17, null);
        if (handler != null) {
            handler.removeMessages(MSG_ACTIVE_CHANGED);
        }
    }

    @Override
    protected boolean onDraw(GL10 gl) {
        // Starts from identity each frame; turning by 360 - heading about y, then moving 5 units
        // ahead and 0.2 up, then tilting 25 degrees about x places the arrow out along its
        // heading.
        Matrix.setIdentityM(mModelMatrix, 0);

        rotatef(gl, 360 - heading, 0, 1, 0);
        translatef(gl, 0, 0.2f, -5);
        rotatef(gl, 25f, 1, 0, 0);

        return isVisibility();
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        return textureKey;
    }

    @Override
    protected Bitmap getTextureBm(int type) {
        ResourceManager resourceMgr = ResourceManager.getInstance();
        Bitmap image;
        int color;
        String key = "street_arrow_normal.png";
        color = 0xFF0379E8;
        // Unknown types keep the normal image and blue label.
        switch (type) {
            case TEXTURE_NORMAL:
                key = "street_arrow_normal.png";
                color = 0xFF0379E8;
                break;
            case TEXTURE_PRESS:
                color = 0xFFFFFFFF;
                key = "street_arrow_pressed.png";
                break;
        }
        image = resourceMgr.loadBitmap(key);

        // draw the heading text centered over the arrow image
        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(ViewUtil.dpToPx(17f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float textHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
        // The bitmap takes the larger of image and text sizes, and the image is stretched to fill
        // it.
        float width = Math.max(imageWidth, paint.measureText(textureKey));
        float height = Math.max(imageHeight, textHeight);
        int bitmapWidth = (int) Math.ceil(width);
        int bitmapHeight = (int) Math.ceil(height);
        Bitmap scaled = Bitmap.createScaledBitmap(image, bitmapWidth, bitmapHeight, false);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(0);
        canvas.drawBitmap(scaled, 0, 0, new Paint());
        float textX = bitmapWidth / 2;
        // Baseline that centers the text vertically: bottom of a centered box of textHeight, minus
        // the font's bottom descent.
        float textY = bitmapHeight - (bitmapHeight - textHeight) / 2 - paint.getFontMetrics().bottom;
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(textureKey, textX, textY, paint);

        // Only the flipped copy is returned; the unflipped bitmap is recycled here.
        Bitmap flipped = ViewUtil.flipVertical(bitmap);
        bitmap.recycle();
        return flipped;
    }

    @Override
    public String toString() {
        return "arrow:" + super.toString();
    }

    final class ArrowHandler extends Handler {
        private StreetArrow arrow;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVE_CHANGED:
                    // Arms the arrow so the next release uses the press-duration step, and posts
                    // event 16.
                    arrow.stepReady = true;
                    EventBus.getInstance().post(16, null);
                    break;
            }
        }
    }
}
