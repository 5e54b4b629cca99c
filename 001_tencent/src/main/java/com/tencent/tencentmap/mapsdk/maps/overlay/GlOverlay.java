/*
 * Base for GL overlays: holds the vertex buffer, texture coordinate buffer and texture name that
 * subclasses fill, plus shared stroke and fill paints.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Paint;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GlOverlay
{
	protected FloatBuffer vertexBuffer;
	protected FloatBuffer texCoordBuffer;
	protected int textureName = 0;

	public static Paint strokePaint = new Paint();
	protected static Paint fillPaint;
	static {
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(false);
	}

	/**
	 * Runs onDraw and always returns true, so callers never see an unfinished animation from here.
	 */
	public final boolean draw(GL10 gl) {
		boolean isAnimFinished = true;
		onDraw(gl);
		return isAnimFinished;
	}

	protected void onDraw(GL10 gl) {
	}

	public final int getTextureName() {
		return textureName;
	}

	public final void setTextureName(int texName) {
		this.textureName = texName;
	}
}
