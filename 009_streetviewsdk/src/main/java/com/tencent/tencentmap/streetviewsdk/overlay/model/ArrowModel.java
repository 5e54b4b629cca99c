/*
 * Draws a textured arrow flat on the ground plane of the panorama, pointing along one heading, and
 * turns a tap into a fixed step and a long press into a step that grows with hold time. Touch
 * handling is a small state machine: a down inside the arrow arms it and, when long press is on,
 * starts a 300 ms Handler timer; the timer sets the long-press state and posts event 16. An up on
 * an armed arrow calls the step listener, while a move beyond 20 px or a cancel disarms it. The
 * texture is the normal or pressed asset with the compass direction text drawn on it.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.AssetImageLoader;
import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.EventDispatcher;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.Logger;
import com.tencent.tencentmap.streetviewsdk.RoadOverlay;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;

import javax.microedition.khronos.opengles.GL10;

public class ArrowModel extends TextureStateItem {
    /**
     * A quad one unit wide lying at y = 0 and reaching 1.5 units along -z from the origin; onDraw
     * turns and tilts it into place.
     */
    private static final float[] ARROW_VERTICES = {
            -0.5f, 0f, -1.5f,//左下 0
            0.5f, 0f, -1.5f,//右下 1
            -0.5f, 0f, 0f,//左上 2
            0.5f, 0f, 0f,//右上 3
    };
    /**
     * The two triangles 1-0-2 and 2-3-1 together cover the quad.
     */
    private static final short[] ARROW_INDICES = {
            1, 0, 2, 2, 3, 1
    };
    public String textureUid;
    private float heading;
    private int defaultStep;
    private RoadOverlay.OnItemSelectListener stepListener;
    private long pressTime;
    private float downX;
    private float downY;
    private boolean pressed;
    private boolean longPressed;
    private boolean longPressEnabled;//是否开启了长按功能
    private ArrowHandler handler;

    public ArrowModel(RoadOverlay.OnItemSelectListener stepListener, float heading, int defaultStep) {
        this.stepListener = stepListener;
        this.heading = heading;
        this.defaultStep = defaultStep;
        setupArrow(heading);
    }

    private void setupArrow(float heading) {
        //顶点定义
        setVertices(ARROW_VERTICES);
        //绘制顺序
        setIndices(ARROW_INDICES);
        // The compass direction string is both the texture key and the text drawn on the arrow, so
        // arrows pointing the same way share one cached texture.
        textureUid = GeometryUtil.getCompassDirection(heading);

        //计算需要span的比例
        Point assetSize = AssetImageLoader.getInstance().getAssetSize("street_arrow_normal.png");
        int width0 = assetSize.x;
        int height0 = assetSize.y;
        int width1 = GeometryUtil.nextPowerOfTwo(width0);
        int height1 = GeometryUtil.nextPowerOfTwo(height0);
        // The bitmap is padded to a power of two, so the UVs cover only the real image: for
        // example, a 100x60 asset becomes a 128x64 texture with x1 = 0.78125 and y1 = 0.9375.
        float x1 = (float) width0 / width1;
        float y1 = (float) height0 / height1;

        //贴图定义
        float[] textureCoordinateData = new float[]{
                0f, 0f,   //左下
                x1, 0f,   //右下
                0f, y1, //左上
                x1, y1, //右上

        };
        setTextureCoordinates(textureCoordinateData);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isSelfAction = false;
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The down position is always recorded, even outside the arrow, because
                // ACTION_MOVE measures drift from it.
                downX = x;
                downY = y;
                //如果点击范围包含了自己，则标记为按下
                if (testHint(x, y)) {
                    pressed = true;
                    if (longPressEnabled) {
                        pressTime = System.currentTimeMillis();
                        if (handler == null) {
                            handler = new ArrowHandler();
                        }
                        //1,发起定时器，如果超过了300ms，则进入长按状态
                        handler.sendEmptyMessageDelayed(MSG_LONGPRESS, 300);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // True is returned only on the up of a press this arrow armed; the down returns
                // false even on a hit, so other handlers still receive it.
                if (pressed) {
                    isSelfAction = true;
                    if (longPressed) {
                        finishLongPress();
                    } else {
                        finishTap();
                    }
                    resetPressState();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //根据移动距离判断是否取消
                float dx = x - downX;
                float dy = y - downY;
                // Compares squared distance with 400 (20 squared) to avoid a square root: dx = 15
                // and dy = 15 give 450, which cancels the press.
                if (dx * dx + dy * dy > 400) {
                    //移动超过20个像素了，则认为是移动事件，取消点击和长按
                    resetPressState();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetPressState();
                break;
        }
        return isSelfAction;
    }

    private void resetPressState() {
        pressed = false;
        pressTime = 0;
        longPressed = false;
        // This runs on every reset, including each far move and each cancel while nothing is
        // pressed, so event 17 can be posted many times.
        EventDispatcher.getInstance().dispatchEvent(17);//2,当事件取消时，通知外界，并移除了定时器
        if (handler != null) {
            handler.removeMessages(MSG_LONGPRESS);
        }
    }

    private void finishLongPress() {
        // The duration counts from the down, so it includes the 300 ms that passed before the long
        // press began.
        long duration = System.currentTimeMillis() - pressTime;
        pressTime = 0;
        //4,当放开时，也通知外界
        EventDispatcher.getInstance().dispatchEvent(17);
        int step = durationToStep(duration);
        Logger.info("移动的step:" + step);
        stepListener.onSelect(step);
    }

    private void finishTap() {
        //通过stepListener按默认步距移动
        stepListener.onSelect(defaultStep);
    }


    //将时长转成对应的位移比例
    public static int durationToProgress(long duration) {
        // Each 20 ms adds one percent, capped at 100, so the maximum is reached after 2 s; for
        // example, 700 ms gives 35.
        int step = (int) (duration / (20 * 1));
        return Math.min(100, step);
    }

    //将时长转成对应的步距
    private int durationToStep(long duration) {
        int progress = durationToProgress(duration);
        // Integer maths: progress 35 gives 350 / 100 = 3, and the division already truncates, so
        // round leaves the value unchanged. The clamp keeps the result in 1..10, so 300 ms
        // (progress 15) gives 1 and 2 s or more gives 10.
        int result = 10 * progress / 100;
        result = Math.round(result);
        result = Math.max(1, result);
        result = Math.min(10, result);
        return result;
    }

    @Override
    protected boolean onDraw(GL10 gl) {
        // The model matrix is reset every frame, then the arrow is turned to the heading, moved 5
        // units out and 0.2 up, and tilted 25 degrees about x, in that order.
        Matrix.setIdentityM(mModelMatrix, 0);
        //旋转角度
        rotatef(gl, 360 - heading, 0, 1, 0);
        //平移位置
        translatef(gl, 0f, 0.2f, -5f);
        //倾斜角度
        rotatef(gl, 25, 1, 0, 0);
        return isVisibility();
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        return textureUid;
    }

    @Override
    protected Bitmap getTextureBm(int state) {
        String assetName;
        int color;
        Bitmap temp;
        switch (state) {
            case STATE_PRESSED:
                //按下状态
                assetName = "street_arrow_pressed.png";
                // The pressed state draws white text; the normal state draws blue text.
                color = 0xffffffff;
                break;
            default:
                //普通状态
                assetName = "street_arrow_normal.png";
                color = 0xff0379e8;
                break;
        }
        temp = AssetImageLoader.getInstance().decodeAsset(assetName);
        //画文字
        temp = drawText(temp, color, textureUid);

        //调整成2的幂次方的比例
        Bitmap target = BitmapUtils.toPowerOfTwo(temp);
        //回收中间的bitmap
        temp.recycle();
        return target;
    }

    private Bitmap drawText(Bitmap src, int color, String value) {
        return BitmapUtils.drawTextOnBitmap(src, value, color, Gravity.CENTER);
    }

    @Override
    public String toString() {
        return "arrow:" + super.toString();
    }

    private static final int MSG_LONGPRESS = 1;

    /**
     * The Handler is created on the thread of the first armed down, and the long-press message is
     * handled on that thread.
     */
    private class ArrowHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS:
                    //3,如果时间到了300ms则进入长按状态
                    longPressed = true;
                    EventDispatcher.getInstance().dispatchEvent(16);
                    break;
            }
        }
    }
}
