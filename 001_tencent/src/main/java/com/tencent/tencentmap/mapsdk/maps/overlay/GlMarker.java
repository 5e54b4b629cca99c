/*
 * Turns one icon bitmap into a textured quad for the GL map overlay. The constructor, setAnchor,
 * setBitmap and setBitmapWithGl derive the quad edges from the bitmap size and the anchor
 * fractions, which puts the anchor at the origin. They derive the texture coordinates from the
 * bitmap's share of its padded power-of-two texture. A texture is uploaded only by
 * setBitmapWithGl, and by the constructor when it is given no texture. hitTest reuses the stored
 * edges to test a touch against the icon drawn at a screen point.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import javax.microedition.khronos.opengles.GL10;

public class GlMarker extends TexturedOverlay
{
	private int bmpWidth = 0;
	private int bmpHeight = 0;
	/**
	 * Kept so a new bitmap is laid out with the same anchor, and so setAnchor can skip an
	 * unchanged one.
	 */
	private float anchorU = 0;
	private float anchorV = 0;

	/**
	 * Edges relative to the anchor, with y growing upward: a 100x50 icon anchored at (0.5, 1)
	 * gives left -50, right 50, top 50, bottom 0.
	 */
	private float left = 0;
	private float right = 0;
	private float top = 0;
	private float bottom = 0;

	public GlMarker(GL10 gl, Bitmap iconBmp, float fAnchU, float fAnchV,
			int textureName, OverlayMapView mapView) {
		super(mapView);

		bmpWidth = iconBmp.getWidth();
		bmpHeight = iconBmp.getHeight();
		// Smallest power of two, at least 2, that is not below each side: 100x50 pads to 128x64.
		int targetWid = 2;
		int targetHei = 2;
		while (targetWid < bmpWidth) {
			targetWid <<= 1;
		}
		while (targetHei < bmpHeight) {
			targetHei <<= 1;
		}

		left = -bmpWidth * fAnchU;
		right = left + bmpWidth;
		top = bmpHeight * fAnchV;
		bottom = top - bmpHeight;

		anchorU = fAnchU;
		anchorV = fAnchV;

		float[] vertices = new float[] { left, top, 0.0f,
				left, bottom, 0.0f,
				right, bottom, 0.0f,
				right, top, 0.0f, };
		vertexBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(vertices);

		// Samples only the icon's part of the padded texture, which sits at its top-left corner:
		// 100/128 gives 0.78125 across.
		float texWid = (float) bmpWidth / targetWid;
		float texHei = (float) bmpHeight / targetHei;
		float texCoord[] = new float[] { 0.0f, 0.0f, 0.0f, texHei, texWid,
				texHei, texWid, 0.0f };
		texCoordBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(texCoord);

		// Zero means no texture was supplied. The icon is copied onto a cleared padded bitmap and
		// uploaded, and the temporary bitmap is recycled; if that bitmap cannot be created, the
		// name stays 0.
		if (textureName == 0) {
			Bitmap bmp = MapUtils.createBitmap(targetWid, targetHei, Bitmap.Config.ARGB_8888);
			if (null != bmp) {
				Canvas canvas = new Canvas(bmp);
				bmp.eraseColor(0);
				canvas.drawBitmap(iconBmp, 0.0f, 0.0f, fillPaint);
				this.textureName = com.tencent.map.lib.gl.GlUtil.loadTexture(gl,
						bmp);
				bmp.recycle();
			} else {
				this.textureName = 0;
			}
		} else {
			this.textureName = textureName;
		}
	}

	public void setAnchor(float fU, float fV) {
		if (fU == anchorU && fV == anchorV)
			return;

		left = -bmpWidth * fU;
		right = left + bmpWidth;
		top = bmpHeight * fV;
		bottom = top - bmpHeight;

		anchorU = fU;
		anchorV = fV;

		float[] vertices = new float[] { left, top, 0.0f,
				left, bottom, 0.0f,
				right, bottom, 0.0f,
				right, top, 0.0f, };

		vertexBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(vertices);
	}

	/**
	 * Keeps textureName, so whatever texture is already bound to this marker is what gets drawn.
	 */
	public void setBitmap(Bitmap iconBmp) {
		bmpWidth = iconBmp.getWidth();
		bmpHeight = iconBmp.getHeight();
		int targetWid = 2;
		int targetHei = 2;
		while (targetWid < bmpWidth) {
			targetWid <<= 1;
		}
		while (targetHei < bmpHeight) {
			targetHei <<= 1;
		}

		left = -bmpWidth * anchorU;
		right = left + bmpWidth;
		top = bmpHeight * anchorV;
		bottom = top - bmpHeight;

		float[] vertices = new float[] { left, top, 0.0f,
				left, bottom, 0.0f,
				right, bottom, 0.0f,
				right, top, 0.0f, };

		vertexBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(vertices);

		float texWid = (float) bmpWidth / targetWid;
		float texHei = (float) bmpHeight / targetHei;
		float texCoord[] = new float[] { 0.0f, 0.0f, 0.0f, texHei, texWid,
				texHei, texWid, 0.0f };
		texCoordBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(texCoord);
	}

	/**
	 * Like setBitmap, but also uploads the new icon and replaces textureName with its name, or
	 * with 0 when the padded bitmap cannot be created.
	 */
	public void setBitmapWithGl(GL10 gl, Bitmap iconBmp) {
		bmpWidth = iconBmp.getWidth();
		bmpHeight = iconBmp.getHeight();
		int targetWid = 2;
		int targetHei = 2;
		while (targetWid < bmpWidth) {
			targetWid <<= 1;
		}
		while (targetHei < bmpHeight) {
			targetHei <<= 1;
		}

		left = -bmpWidth * anchorU;
		right = left + bmpWidth;
		top = bmpHeight * anchorV;
		bottom = top - bmpHeight;

		float[] vertices = new float[] { left, top, 0.0f,
				left, bottom, 0.0f,
				right, bottom, 0.0f,
				right, top, 0.0f, };

		vertexBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(vertices);

		float texWid = (float) bmpWidth / targetWid;
		float texHei = (float) bmpHeight / targetHei;
		float texCoord[] = new float[] { 0.0f, 0.0f, 0.0f, texHei, texWid,
				texHei, texWid, 0.0f };
		texCoordBuffer = com.tencent.map.lib.gl.GlUtil
				.makeFloatBuffer(texCoord);

		// create texture like create
		Bitmap bmp = MapUtils.createBitmap(targetWid, targetHei, Bitmap.Config.ARGB_8888);
		if (null != bmp) {
			Canvas canvas = new Canvas(bmp);
			bmp.eraseColor(0);
			canvas.drawBitmap(iconBmp, 0.0f, 0.0f, fillPaint);
			textureName = com.tencent.map.lib.gl.GlUtil.loadTexture(gl,
					bmp);
			bmp.recycle();
		} else {
			textureName = 0;
		}
	}

	@Override
	public void onDraw(GL10 gl) {
		// ONE as the source factor treats texture colors as already multiplied by alpha; the
		// SRC_ALPHA blend is restored after the parent draws.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.onDraw(gl);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Box built from the edge magnitudes, with screen y growing downward: a 100x50 icon anchored
	 * at (0.5, 1) covers x from point.x - 50 to point.x + 50 and y from point.y - 50 to point.y.
	 */
	public boolean hitTest(float hitx, float hity, DoublePoint point) {
		if (hitx >= point.x - Math.abs(left)
				&& hitx <= point.x + Math.abs(right)
				&& hity <= point.y + Math.abs(bottom)
				&& hity >= point.y - Math.abs(top)) {
			return true;
		}

		return false;
	}

	public float getLeft() {
		return left;
	}

	public float getRight() {
		return right;
	}

	public float getTop() {
		return top;
	}
}
