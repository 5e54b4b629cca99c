/*
 * Base for overlays of ItemModel markers. A subclass supplies items through size and getItem,
 * populate copies them into the inherited item list, and draw renders them in window pixel
 * coordinates. Taps go to the first item whose icon contains the point, and then to the
 * index-based onTap hook. Every change requests a redraw through EventDispatcher.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import android.graphics.PointF;
import android.opengl.GLU;

import com.tencent.tencentmap.streetviewsdk.EventDispatcher;
import com.tencent.tencentmap.streetviewsdk.StreetViewCamera;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import javax.microedition.khronos.opengles.GL10;

public abstract class ItemizedOverlay extends Overlay {
	/**
	 * 获取ItemModel个数
	 * 
	 * @return
	 */
	public abstract int size();

	/**
	 * 获取指定位置的ItemModel
	 * 
	 * @param position
	 *            ItemModel位置
	 * @return ItemModel
	 */
	public abstract ItemModel getItem(int position);

	/**
	 * 刷新所有内容
	 */
	public final void populate() {
		clear();

		// Null items are skipped, so later items take lower list positions.
		for (int i = 0; i < this.size(); ++i) {
			ItemModel item = getItem(i);
			if (item != null)
				add(item);
		}
		// 请求重新渲染
		EventDispatcher.getInstance().dispatchEvent(20, null);
	}

	/**
	 * 指定刷新某个索引对应的item细节(比如icon等)
	 * 
	 * @param itemIndex
	 */
	public void refresh(int itemIndex) {
		if (itemIndex >= mItemList.size())
			return;
		ItemModel im = (ItemModel) mItemList.get(itemIndex);
		if (im != null) {
			im.refresh();
			// 请求重新渲染
			EventDispatcher.getInstance().dispatchEvent(20, null);
		}
	}

	/**
	 * 当点击事件发生时回调接口
	 * 
	 * @param index
	 *            第几个ItemModel被点击.请注意是从0开始计算
	 */
	public void onTap(int index, float x, float y) {
	}

	/**
	 * The index passed on is the position in mItemList, which matches the getItem position only if
	 * populate skipped no null items. The search stops at the first hit, so earlier items win
	 * where icons overlap.
	 */
	@Override
	public final boolean onTap(float x, float y) {
		PointF pointf = new PointF();
		synchronized (mItemList) {
			for (int i = 0; i < mItemList.size(); ++i) {
				ItemModel item = (ItemModel) mItemList.get(i);
				if (item.onTap(x, y, pointf)) {
					onTap(i, pointf.x, pointf.y);
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public final void draw(GL10 gl, TextureCache bmCache) {

		// 1. set up
		final int width = StreetViewCamera.getInstance().getViewport()[2];
		final int height = StreetViewCamera.getInstance().getViewport()[3];
		// 正交投影，原点在左下角
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Origin at bottom-left with one unit per viewport pixel. ItemModel.draw translates to its
		// projected window position in this space.
		GLU.gluOrtho2D(gl, 0, width, 0, height);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();

		// 2. do draw
		super.draw(gl, bmCache);

		// 3. restore
		gl.glPopMatrix();
		// Restores the projection, then leaves modelview as the current mode for the caller.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void reDrawItem() {
		// 请求重新渲染
		EventDispatcher.getInstance().dispatchEvent(20, null);
	}

}
