/*
 * Turns a panorama's entrance entries into overlay items by pairing each entrance with the view at
 * the same index. The view's current size becomes the marker size, and the view is drawn into a
 * bitmap when a marker texture is needed. Tapping an item reports the tap to the session and then
 * moves the session to that entrance's point.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

public final class EntranceOverlay extends ItemizedOverlay{


	/**
	 * Sets type 3, the type that OverlayManager's showType3 flag hides from both drawing and event
	 * dispatch.
	 */
	public EntranceOverlay(ArrayList<EntranceInfo> entrances, ArrayList<? extends View> views) {
		// entrance overlay type
		this.overLayType = 3;
		this.entrances = entrances;
		this.views = views;
	}

	@Override
	public final int size() {
		//we only show at max 3 entrance for one pano
		return Math.min(3, this.entrances.size());
	}

	private ArrayList<EntranceInfo> entrances;
	private ArrayList<? extends View> views;

	@Override
	public final ItemModel getItem(int index) {
		final EntranceInfo info = this.entrances.get(index);
		if(index >= this.entrances.size())
			return null;
		final View view = this.views.get(index);
		if(null == info|| null== view)
			return null;
		final int width = view.getWidth();
		final int height = view.getHeight();
		// A view that has not been laid out reports a zero width or height, and createBitmap
		// rejects zero dimensions, so no item is made.
		if(0 == width || 0 == height)
			return null;

		ItemModel model = new ItemModel(info.rex, info.rey
			, new ItemModel.IItemMarkerAdapter() {
				@Override
				public int getMarkerWidth() {
					return width;
				}

				@Override
				public int getMarkerHeight() {
					return height;
				}

				@Override
				public String getMarkerUID() {
					// The session id is part of the key, so a cached marker is tied to the current
					// session.
					return "entrance" + info.reid + SessionManager.getInstance().getSessionId();
				}

				@Override
				public void onGetMarker(boolean isFail) {
				}

				@Override
				public Bitmap getMarker(int type) {
					Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			    	Canvas canvas = new Canvas(target);
			    	// Clears the bitmap to transparent so that only the view's own pixels show.
			    	target.eraseColor(0);
			    	view.draw(canvas);
			    	return LinkedCache.padToPowerOfTwo(target);
				}
		});
		return model;
	}

	@Override
	public final void onTap(int i, float x, float y) {
		final EntranceInfo info = this.entrances.get(i);
		if(null != info) {
			Point point = new Point();
			point.x = info.rex;
			point.y = info.rey;
			point.svid = info.reid;
			//on click callback
			SessionManager.getInstance().onEntranceTap();
			SessionManager.getInstance().gotoPoint(point);

		}
	}


}
