/*
 * A tappable, textured arrow lying in the street scene that labels and selects a road direction.
 * The constructor sets a fixed quad, derives the texture key from the compass direction of its
 * rotation, and limits texture coordinates to the image area of a power-of-two texture. A
 * touch-down inside the hit area starts a 300 ms timer on ArrowHandler; when it fires, the press
 * becomes a long press. On release, a long press passes a hold-based step from 1 to 10 to the
 * listener, while a short tap passes the arrow's index. getTextureBm draws the direction text over
 * a normal or pressed background image.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public final class StreetArrow extends TextureStateItem {
    /**
     * Quad in the y = 0 plane, x from -0.5 to 0.5 and z from -1.5 to 0. The vertex order matches
     * the four texture coordinate pairs set in the constructor.
     */
    private static final float[] vertices = {-0.5f, 0.0f, -1.5f, 0.5f, 0.0f, -1.5f, -0.5f, 0.0f, 0.0f, 0.5f, 0.0f, 0.0f};
    /**
     * Two triangles, {1, 0, 2} and {2, 3, 1}, covering the quad.
     */
    private static final short[] indices = {1, 0, 2, 2, 3, 1};
    private ArrowHandler handler = null;
    private float downX = 0.0f;
    private float downY = 0.0f;
    private long downTime = 0;
    private boolean pressed = false;
    private boolean longPressed = false;
    private int index = 0;
    private RoadOverlay.OnItemSelectListener listener = null;
    private float rotation = 0.0f;
    private String textureKey = null;

    /**
     * Created during touch handling, so it posts to that thread's looper. Message 1 marks the long
     * press and dispatches event 16.
     */
    final class ArrowHandler extends Handler {
        private StreetArrow owner;

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    this.owner.longPressed = true;
                    EventDispatcher.getInstance().dispatchEvent(16, null);
                    return;
                default:
                    return;
            }
        }
    }

    public StreetArrow(RoadOverlay.OnItemSelectListener listener, float rotation, int index) {
        this.listener = listener;
        this.rotation = rotation;
        this.index = index;
        setVertices(vertices);
        setIndices(indices);
        // The direction text serves as both the texture cache id and the drawn label, so arrows
        // with the same direction share one key.
        this.textureKey = GeometryUtil.getCompassDirection(rotation);
        Point size = AssetImageLoader.getInstance().getAssetSize("street_arrow_normal.png");
        int width = size.x;
        int height = size.y;
        int textureWidth = GeometryUtil.nextPowerOfTwo(width);
        int textureHeight = GeometryUtil.nextPowerOfTwo(height);
        // The fractions crop off the padding. If the padded size were 128 x 64 for a 100 x 60
        // image, maxU would be 0.78125 and maxV 0.9375.
        float maxU = (float) width / textureWidth;
        float maxV = (float) height / textureHeight;
        setTextureCoordinates(new float[]{0.0f, 0.0f, maxU, 0.0f, 0.0f, maxV, maxU, maxV});
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case 0:
                // Position is stored even on a miss, because the move check measures from it.
                this.downX = x;
                this.downY = y;
                if (testHint(x, y)) {
                    this.pressed = true;
                    this.downTime = System.currentTimeMillis();
                    if (this.handler == null) {
                        this.handler = new ArrowHandler();
                        this.handler.owner = this;
                    }
                    // Clearing any pending message before re-arming stops an earlier press from
                    // firing early.
                    this.handler.removeMessages(1);
                    this.handler.sendEmptyMessageDelayed(1, 300);
                }
                return false;
            case 1:
                if (this.pressed) {
                    if (this.longPressed) {
                        long elapsed = System.currentTimeMillis() - this.downTime;
                        this.downTime = 0L;
                        EventDispatcher.getInstance().dispatchEvent(17, null);
                        // longer presses move further, between 1 and 10 steps
                        int percent = Math.min(100, (int) (elapsed / 20L));
                        // 10 * percent / 100 is integer division. A 300 ms hold gives percent 15
                        // and step 1, 1000 ms gives 5, and 2000 ms or more gives 10.
                        int step = Math.min(10, Math.max(1, Math.round(10 * percent / 100)));
                        new StringBuilder("\u79fb\u52a8\u7684step:").append(step);
                        this.listener.onSelect(step);
                    } else {
                        this.listener.onSelect(this.index);
                    }
                    reset();
                    return true;
                }
                return false;
            case 2:
                float dx = x - this.downX;
                float dy = y - this.downY;
                // Movement beyond 20 px cancels the press. dx 12 and dy 16 give exactly 400, which
                // still counts as inside.
                if ((dx * dx) + (dy * dy) > 400.0f) {
                    reset();
                    return false;
                }
                return false;
            case 3:
                reset();
                return false;
            default:
                return false;
        }
    }

    /**
     * Dispatches event 17 on every call, so a release after a long press sends it twice.
     */
    private void reset() {
        this.pressed = false;
        this.longPressed = false;
        this.downTime = 0L;
        EventDispatcher.getInstance().dispatchEvent(17, null);
        if (this.handler != null) {
            this.handler.removeMessages(1);
        }
    }

    @Override
    protected final boolean onDraw(GL10 gl) {
        // The model matrix is rebuilt from identity each frame so transforms do not accumulate.
        // 360 - rotation turns the arrow opposite to its angle, e.g. rotation 90 gives 270.
        Matrix.setIdentityM(this.mModelMatrix, 0);
        rotatef(gl, 360.0f - this.rotation, 0, 1, 0);
        translatef(gl, 0.0f, 0.2f, -5.0f);
        rotatef(gl, 25.0f, 1, 0, 0);
        return isVisibility();
    }

    @Override
    protected final boolean hasTexture() {
        return true;
    }

    @Override
    protected final String getTextureUID() {
        return this.textureKey;
    }

    @Override
    protected final Bitmap getTextureBm(int state) {
        String fileName;
        int textColor;
        switch (state) {
            case STATE_PRESSED:
                fileName = "street_arrow_pressed.png";
                textColor = -1;
                break;
            case STATE_NORMAL:
                fileName = "street_arrow_normal.png";
                textColor = 0xFF0379E8;
                break;
            default:
                fileName = "street_arrow_normal.png";
                textColor = 0xFF0379E8;
                break;
        }
        Bitmap background = AssetImageLoader.getInstance().decodeAsset(fileName);
        String text = this.textureKey;
        float width = background.getWidth();
        float height = background.getHeight();
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(BitmapUtils.dipToPx(17.0f));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float textHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
        // The canvas takes the larger of background and text in each dimension so the label is not
        // clipped, and the background is stretched to fill it.
        float contentWidth = Math.max(width, paint.measureText(text)) + 0.0f;
        float contentHeight = Math.max(height, textHeight) + 0.0f;
        int bitmapWidth = (int) Math.ceil(contentWidth);
        int bitmapHeight = (int) Math.ceil(contentHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(background, bitmapWidth, bitmapHeight, false);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(0);
        canvas.drawBitmap(scaled, 0.0f, 0.0f, new Paint());
        // bitmapWidth / 2L is integer division, e.g. 101 gives 50.
        float textX = bitmapWidth / 2L;
        // Places the baseline so the text's font box sits vertically centred in the bitmap.
        float textY = bitmapHeight - ((bitmapHeight - textHeight) / 2.0f) - paint.getFontMetrics().bottom;
        paint.setTextAlign(Align.CENTER);
        canvas.drawText(text, textX, textY, paint);
        // Padding to powers of two gives the texture size; the unpadded intermediate is recycled
        // once copied.
        Bitmap padded = BitmapUtils.toPowerOfTwo(bitmap);
        bitmap.recycle();
        return padded;
    }

    @Override
    public final String toString() {
        return new StringBuilder("arrow:").append(super.toString()).toString();
    }
}
