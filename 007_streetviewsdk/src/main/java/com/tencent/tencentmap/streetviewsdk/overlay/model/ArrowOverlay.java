/*
 * Draws a tappable 3D arrow in the scene pointing along a given angle. A short tap reports a fixed
 * step count to the listener. When long press is enabled, holding past 300 ms switches to hold
 * mode, and on release the hold duration is turned into 1 to 10 steps. The texture is an asset
 * image with the compass direction drawn on it, picked by normal or pressed state. onTouchEvent,
 * the delayed handler message and reset share the press fields; event 16 is dispatched when hold
 * mode starts and event 17 whenever press state is cleared.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.EventDispatcher;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.Logger;
import com.tencent.tencentmap.streetviewsdk.AssetImageLoader;
import com.tencent.tencentmap.streetviewsdk.RoadOverlay;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;

import javax.microedition.khronos.opengles.GL10;

/**
 * 用于在屏幕上显示一个的箭头, 点击的时候, 使用回调函数通知外部.
 */
public class ArrowOverlay extends TextureStateItem {
	/**
	 * A flat quad in the y = 0 plane, 1 unit wide and reaching from z = 0 to z = -1.5; the six
	 * indices split it into two triangles.
	 */
	private static final float[] VERTICES = new float[] { -0.5f, 0, -1.5f, 0.5f, 0, -1.5f, -0.5f, 0, 0, 0.5f, 0, 0, };
	private static final short[] INDICES = new short[] { 1, 0, 2, 2, 3, 1 };

	private RoadOverlay.OnItemSelectListener listener;
	private float angle;
	public String arrowUid;
	private int stepOnTap;
	
	private boolean pressed;
	/** 手指按下的x坐标 */
	private float downX;
	/** 手指按下的y坐标 */
	private float downY;
	/** 记录按压开始的时间, 用来统计移动的步距 */
	private long pressTime;

	/** 是否允许长按移动 */
	private boolean longPressEnabled;
	/** 是否已经触发过一次长按 */
	private boolean longPressTriggered;

	private LongPressHandler handler;

	/**
	 * 绘制一个arrow, 包括arrow被点击时候的操作
	 * @param stepListener 回调函数, 接受被点时发来的信号
	 * @param angle 角度
	 * @param stepOnTap 	点击一次移动的步数
	 */
	public ArrowOverlay(RoadOverlay.OnItemSelectListener stepListener, float angle  , int stepOnTap) {
		this.listener = stepListener;
		this.angle = angle;
		this.stepOnTap = stepOnTap;
		setup(angle);
	}

	private void setup(float angle) {
		setVertices(VERTICES);
		setIndices(INDICES);
		// The compass direction string doubles as the texture UID, so arrows with the same
		// direction share one cached texture and label.
		arrowUid = GeometryUtil.getCompassDirection(angle);
		Point bmWidHei = AssetImageLoader.getInstance().getAssetSize("street_arrow_normal.png");
		int srcWid = bmWidHei.x;
		int srcHei = bmWidHei.y;
		int targetWid = GeometryUtil.nextPowerOfTwo(srcWid);
		int targetHei = GeometryUtil.nextPowerOfTwo(srcHei);
		// The texture is padded to power-of-two size, so coordinates cover only the image part,
		// e.g. a 100x60 image in a 128x64 texture gives uScale 0.78125 and vScale 0.9375.
		float uScale = (float) srcWid / targetWid;
		float vScale = (float) srcHei / targetHei;

		setTextureCoordinates(new float[] { 0f, 0f, uScale, 0f, 0f, vScale, uScale, vScale });
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		boolean isHandle = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// A down outside the arrow still records the down position but leaves pressed false,
			// so the matching UP is not consumed.
			boolean isInner = testHint(x, y);
			if (!isInner) {
				break;
			}
			pressed = true;
			if (!longPressEnabled) {
				break;
			}
			this.pressTime = System.currentTimeMillis();
			if (this.handler == null) {
				this.handler = new LongPressHandler();
			}
			// Message 1 arrives after 300 ms unless reset removes it first, and then marks the
			// press as a long press.
			this.handler.sendEmptyMessageDelayed(1, 300);
			break;
		case MotionEvent.ACTION_MOVE:
			// 根据偏移距离取消点击事件
			float deltaX = x - downX;
			float deltaY = y - downY;
			// Squared distance against 20 squared avoids a square root: moving more than 20 px
			// from the down point cancels the press, so the following UP does nothing.
			float distance = deltaX * deltaX + deltaY * deltaY;
			if (distance > 20 * 20) {
				reset();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!pressed) {
				break;
			}
			// Only a press that began on the arrow and was not cancelled consumes the UP; the step
			// is reported before reset clears the state.
			isHandle = true;
			if (this.longPressTriggered) {
				commitPressStep();
			} else {
				commitDefaultStep();
			}
			reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		}
		return isHandle;

	}

	private void reset() {
		this.pressed = false;
		this.longPressTriggered = false;
		this.pressTime = 0;
		// Every reset dispatches event 17, including the cancel caused by moving too far.
		EventDispatcher.getInstance().dispatchEvent(17);
		if (this.handler != null){
			this.handler.removeMessages(1);
		}
	}

	/**
	 * 按压箭头的事件结束, 弹步
	 */
	private void commitPressStep() {
		// Duration is measured from the DOWN timestamp, which is then cleared.
		long pressedTime = System.currentTimeMillis() - this.pressTime;
		this.pressTime = 0;
		EventDispatcher.getInstance().dispatchEvent(17);
		// 进行长按后的弹步处理
		int step = stepFromTime(pressedTime);
		Logger.info("移动的step:"+ step);
		listener.onSelect(step);
	}

	private void commitDefaultStep() {
		listener.onSelect(this.stepOnTap);
	}

	private class LongPressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				longPressTriggered = true;
				EventDispatcher.getInstance().dispatchEvent(16);
				break;
			}
		}
	};

	/**
	 * 算出箭头按压的百分比.
	 */
	public static int percentFromTime(long pressedTime) {
		final int MAX_PERCENT = 100;
		// Long division gives one percent per 20 ms, e.g. 1000 ms gives 50, and anything from 2000
		// ms on is capped at 100.
		int percent = (int) (pressedTime / 20 * 1);
		percent = Math.min(MAX_PERCENT, percent);
		return percent;
	}
	
	private int stepFromTime(long pressedTime){
		final int MAX_STEP = 10;
		final int MAX_PERCENT = 100;
		int percent = ArrowOverlay.percentFromTime(pressedTime);
		// The product is divided as ints before Math.round sees it, so the result is truncated,
		// e.g. 59 percent gives 5 steps, and under 10 percent gives 0, which is then raised to 1.
		int step = Math.round(MAX_STEP * percent / MAX_PERCENT);
		step = Math.max(1, step);
		step = Math.min(MAX_STEP, step);
		return step;
	}

	@Override
	protected boolean onDraw(GL10 gl) {
		Matrix.setIdentityM(mModelMatrix, 0);
		// 用-angle来保证箭头始终指着在场景中的正确的方向
		rotatef(gl, 360 - angle, 0, 1, 0);
		translatef(gl, 0, 0.2f, -5);
		rotatef(gl, 25, 1, 0, 0);
		return isVisibility();
	}

	@Override
	protected boolean hasTexture() {
		return true;
	}

	@Override
	protected String getTextureUID() {
		return arrowUid;
	}

	@Override
	protected Bitmap getTextureBm(int state) {
		String bgResId = "street_arrow_normal.png";
		// Normal state uses blue text on the normal background and pressed state uses white text
		// on the pressed background; any other state falls back to the normal pair.
		int txtColor = 0xFF0379E8;
		switch (state) {
		case STATE_NORMAL:
			bgResId = "street_arrow_normal.png";
			txtColor = 0xFF0379E8;
			break;
		case STATE_PRESSED:
			bgResId = "street_arrow_pressed.png";
			txtColor = 0xFFFFFFFF;
			break;
		}
		Bitmap arrowTexture = AssetImageLoader.getInstance().decodeAsset(bgResId);
		arrowTexture = drawArrowText(arrowTexture, txtColor, arrowUid);

		Bitmap afterAdaptTex =BitmapUtils.toPowerOfTwo(arrowTexture);
		arrowTexture.recycle();
		return afterAdaptTex;
	}

	/**
	 * 采用方向名称(北,南,偏北等等), 配合背景颜色(亮色, 暗色)的方式来绘制最终的bm.
	 */
	private Bitmap drawArrowText(Bitmap bg, int color, String text) {
		Bitmap bm = BitmapUtils.drawTextOnBitmap(bg, text, color, Gravity.CENTER);
		return bm;
	}

	@Override
	public String toString() {
		return "arrow:" + super.toString();
	}
}
