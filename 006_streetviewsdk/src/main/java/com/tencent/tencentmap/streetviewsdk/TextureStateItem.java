/*
 * Base class for GL items whose texture depends on a state. draw skips hidden items and asks
 * onDraw whether to draw at all, then either draws a cached texture for the current state or draws
 * with texture id 0. Textures are cached under the texture UID plus the state, so each state gets
 * its own cache entry.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public abstract class TextureStateItem extends GlRenderable {
	
	public static final int STATE_PRESSED = 1;
	public static final int STATE_NORMAL = 2;
	public static final int STATE_DISABLE = 3;
	
	
	protected int state;
	
	boolean isVisible = true; 
	
	public void setVisible(boolean visible){
		this.isVisible = visible;
	}
	
	public void draw(GL10 gl, TextureCache cache) {
		if(!isVisible){
			return;
		}
		boolean hasTexture = onDraw(gl);
		if(hasTexture) {
			if(this.hasTexture()){
				this.drawTexture(gl, cache);
			} else {
				super.drawWithTexture(gl, 0);
			}
		} 
	}
	
	private String getIdByState(){
		// For example, a UID of "btn" in STATE_PRESSED gives the key "btn_1".
		return this.getTextureUID()+"_"+this.state;
	}
	
	protected abstract boolean hasTexture();
	protected abstract String getTextureUID();
	protected abstract Bitmap getTextureBm(int state);
	
	private void drawTexture(GL10 gl, TextureCache tc){
		String uid = getIdByState();
		int textureId = tc.getTextureId(uid);
		// An id of 0 means the cache has no texture for this key, so the bitmap is built, uploaded
		// and cached once. A null bitmap skips drawing for this frame.
		if(textureId == 0){
			Bitmap bm = this.getTextureBm(this.state);
			if(bm == null){
				return;
			}
			textureId = BitmapUtils.loadTexture(gl, bm);
			// The bitmap is recycled after upload, so getTextureBm must return a bitmap that this
			// item is free to give up.
			bm.recycle();
			tc.put(uid, textureId);
		}
		if(textureId != 0){
			super.drawWithTexture(gl, textureId);
		}
	}

	protected boolean onDraw(GL10 gl) {
		return true;
	}

	public void onClick(float x, float y) {
		//nothing todo
	}
	public boolean onTouchEvent(MotionEvent event) {
		//nothing todo
		return false;
	}
	
	public boolean onTap(float x, float y){
		//nothing todo
		return false;
	}
	
	public void setState(int state){
		this.state = state;
	}
}
