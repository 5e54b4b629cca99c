/*
 * Draws a bitmap icon as a textured quad in OpenGL ES, placed around an anchor given as fractions
 * of the icon's width and height. The icon is copied into the top-left corner of a transparent
 * power-of-two bitmap, and the texture coordinates cover only the icon's share of it. Geometry and
 * texture coordinates are rebuilt when the icon or anchor changes, and hitTest uses the same edges
 * to test taps around the icon's position.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.tencent.map.lib.gl.GlUtil;

import javax.microedition.khronos.opengles.GL10;

public class IconSprite extends BaseOverlay {
	private float anchorU = 0;
	private float anchorV = 0;
	
	private int width = 0;
	private int height = 0;
	//原始大小的上下左右坐标
	private float left = 0;
	private float right = 0;
	private float top = 0;
	private float bottom = 0;
	
	
	/**
	 * A nonzero textureName reuses an existing texture, and zero uploads a new one. Example: a 100
	 * x 60 icon gets a 128 x 64 texture, so u = 0.78125 and v = 0.9375.
	 */
	public IconSprite(GL10 gl, Bitmap iconBmp,float anchorU,float anchorV,int textureName) {
		width = iconBmp.getWidth();
		height = iconBmp.getHeight();
	
		// texture size is the next power of two
		int textureWidth = 2;
		// Starting at 2 means even a 1-pixel icon gets a 2-pixel texture.
		while (textureWidth < width) {
			textureWidth <<= 1;
		}
		int textureHeight = 2;
		while (textureHeight < height) {
			textureHeight <<= 1;
		}
		
		// Example: anchor (0.5, 1) on a 40 x 30 icon gives left -20, right 20, top 30 and bottom
		// 0, so the anchor sits at the bottom middle.
		left = -width * anchorU;
		right = left + width;
		top = height * anchorV;
		bottom = top - height;
		
		this.anchorU = anchorU;
		this.anchorV = anchorV;
		
		// Corners run top-left, bottom-left, bottom-right, top-right, matching the order of the
		// texture coordinates.
		vertexBuffer = GlUtil.makeFloatBuffer(new float[] { left, top, 0f, left, bottom, 0f, right,
				bottom, 0f, right, top, 0f });
		
		float u = (float) width / textureWidth;
		float v = (float) height / textureHeight;
		texCoordBuffer = GlUtil.makeFloatBuffer(new float[] { 0f, 0f, 0f, v, u, v, u, 0f });
		
		if (textureName == 0){
			
			Bitmap textureBitmap = MapUtils.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
			if(textureBitmap != null){
				Canvas canvas = new Canvas(textureBitmap);
		
				textureBitmap.eraseColor(0);
				canvas.drawBitmap(iconBmp, 0f, 0f, paint);
		
				textureId= GlUtil.loadTexture(gl, textureBitmap);
				// The padded bitmap is needed only for the upload. A null result from createBitmap
				// leaves textureId at 0.
				textureBitmap.recycle();
			}else{
				textureId= 0;
			}
		
		}else{
			textureId = textureName;
		}
	}
	
	/**
	 * Only the vertex buffer is rebuilt, because the texture coordinates do not depend on the
	 * anchor.
	 */
	public void setAnchor(float anchorU, float anchorV){
		if(anchorU == this.anchorU && anchorV == this.anchorV)
			return ;
		
		this.anchorU = anchorU;
		this.anchorV = anchorV;
		
		left = -width * anchorU;
		right = left + width;
		top = height * anchorV;
		bottom = top - height;
		
		vertexBuffer = GlUtil.makeFloatBuffer(new float[] { left, top, 0f, left, bottom, 0f, right,
				bottom, 0f, right, top, 0f });
	}
	
	/**
	 * Updates the size, geometry and texture coordinates but uploads nothing, so textureId stays
	 * as it was.
	 */
	public void setIcon(Bitmap iconBmp){
		width = iconBmp.getWidth();
		height = iconBmp.getHeight();
	
		int textureWidth = 2;
		while (textureWidth < width) {
			textureWidth <<= 1;
		}
		int textureHeight = 2;
		while (textureHeight < height) {
			textureHeight <<= 1;
		}
		
		left = -width * anchorU;
		right = left + width;
		top = height * anchorV;
		bottom = top - height;
		
		vertexBuffer = GlUtil.makeFloatBuffer(new float[] { left, top, 0f, left, bottom, 0f, right,
				bottom, 0f, right, top, 0f });
		
		float u = (float) width / textureWidth;
		float v = (float) height / textureHeight;
		texCoordBuffer = GlUtil.makeFloatBuffer(new float[] { 0f, 0f, 0f, v, u, v, u, 0f });
	}
	
	

	public void setIconTexture(GL10 gl,Bitmap iconBmp) {
		
		width = iconBmp.getWidth();
		height = iconBmp.getHeight();
	
		int textureWidth = 2;
		while (textureWidth < width) {
			textureWidth <<= 1;
		}
		int textureHeight = 2;
		while (textureHeight < height) {
			textureHeight <<= 1;
		}
		
		left = -width * anchorU;
		right = left + width;
		top = height * anchorV;
		bottom = top - height;
		
		vertexBuffer = GlUtil.makeFloatBuffer(new float[] { left, top, 0f, left, bottom, 0f, right,
				bottom, 0f, right, top, 0f });
		
		float u = (float) width / textureWidth;
		float v = (float) height / textureHeight;
		texCoordBuffer = GlUtil.makeFloatBuffer(new float[] { 0f, 0f, 0f, v, u, v, u, 0f });
		
		Bitmap textureBitmap = MapUtils.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		if(textureBitmap != null){
			Canvas canvas = new Canvas(textureBitmap);
	
			textureBitmap.eraseColor(0);
			canvas.drawBitmap(iconBmp, 0f, 0f, paint);
	
			textureId= GlUtil.loadTexture(gl, textureBitmap);
			textureBitmap.recycle();
		}else{
			textureId= 0;
		}
	}
	

	@Override
	public void draw(GL10 gl) {
		// Source factor ONE treats texture colors as already multiplied by alpha. The SRC_ALPHA
		// blend is set back afterwards for later draws.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	
	@Override
	public int getWidth(){
		return width;
	}
	
	@Override
	public int getHeight(){
		return height;
	}
	
	/**
	 * Example: with p = (100, 200), left -20, right 20, top 30 and bottom 0, taps hit for x from
	 * 80 to 120 and y from 170 to 200, edges included.
	 */
	public boolean hitTest(float hitx, float hity,DoublePoint p){
		if(hitx < p.x - Math.abs(left) ||
		   hitx > p.x + Math.abs(right)||
		   hity > p.y + Math.abs(bottom)||
		   hity < p.y - Math.abs(top))
			return false;
		return true;
		
	}
	
	public float getLeft(){
		return left;
	}
	
	public float getRight(){
		return right;
	}
	
	public float getTop(){
		return top;
	}
	
}
