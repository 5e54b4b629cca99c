package com.tencent.tencentmap.streetviewsdk.overlay;

import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A group of items of one kind; overLayType tells OverlayManager which switch hides it. Items are
 * drawn in the order added, each in its own matrix; touches and taps reach the last added first.
 */
public class Overlay {
	public int overLayType;
	protected List<TextureStateItem> mItemList = new ArrayList<TextureStateItem>();

	public void add(TextureStateItem item) {
		synchronized (mItemList) {
			mItemList.add(item);
		}
	}

	public void remove(TextureStateItem item) {
		synchronized (mItemList) {
			mItemList.remove(item);
		}
	}

	public void clear() {
		synchronized (mItemList) {
			mItemList.clear();
		}
	}

	public void draw(GL10 gl, TextureCache cache) {
		synchronized (mItemList) {
			for (TextureStateItem item : mItemList) {
				gl.glPushMatrix();
				item.draw(gl, cache);
				gl.glPopMatrix();
			}
		}
	}

	public boolean onTouch(MotionEvent event) {
		synchronized (mItemList) {
			for (int i = mItemList.size() - 1; i >= 0; i--) {
				if (mItemList.get(i).onTouchEvent(event)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean onTap(float x, float y) {
		synchronized (mItemList) {
			for (int i = mItemList.size() - 1; i >= 0; i--) {
				if (mItemList.get(i).onTap(x, y)) {
					return true;
				}
			}
			return false;
		}
	}
}
