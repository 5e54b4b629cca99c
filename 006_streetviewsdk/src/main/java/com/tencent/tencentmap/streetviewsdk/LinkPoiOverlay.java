/*
 * Builds overlay items for linked points of interest, pairing each point with the view at the same
 * index and rendering that view into a bitmap as the item's marker. Asking for marker type 1 gives
 * a half-transparent copy. Each item is a LinkPoiItem that tracks press state across touch events;
 * when a press is released on the item, it passes its point to StreetViewController2. The overlay
 * uses type 4, the type that OverlayManager's showType4 flag filters.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.LinkStreetPoi;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

/**
 * 提供Poi Overlay
 */
public final class LinkPoiOverlay extends ItemizedOverlay{

	private ArrayList<LinkStreetPoi> points;
	private ArrayList<View> views;

	public LinkPoiOverlay(ArrayList<LinkStreetPoi> points, ArrayList<View> views) {
		this.points = points;
		this.views = views;
		// link poi overlay type
		this.overLayType = 4;
	}

	@Override
	public final int size() {
		return this.points.size();
	}

	@Override
	public final ItemModel getItem(int index) {
		final LinkStreetPoi p = this.points.get(index);
		// A point with no matching view returns null instead of an item; for example, the third
		// point returns null when only two views exist.
		if(index < this.views.size()) {
			final View view = this.views.get(index);
			if(null == p|| null== view)
				return null;
			final int width = view.getWidth();
			final int height = view.getHeight();
			// A zero size means layout has not run yet, and createBitmap would reject a zero
			// dimension.
			if(0 == width || 0 == height)
				return null;

			LinkPoiItem poiItem = new LinkPoiItem( p.x, p.y, p.svid,
				new ItemModel.IItemMarkerAdapter() {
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
						// The key joins this point's svid with the current svid, so the same point
						// seen from another panorama gets its own cached marker.
						return "linkpoi" + p.svid + StreetViewController2.getInstance().getCurrentSvid();
					}

					@Override
					public void onGetMarker(boolean isFail) {
					}

					@Override
					public Bitmap getMarker(int type) {
						Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				    	Canvas canvas = new Canvas(target);
				    	target.eraseColor(0);
				    	view.draw(canvas);
				    	if(type == 1) {
				    		// half transparent copy of the marker
				    		Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				    		Canvas cv = new Canvas(newBm);
				    		newBm.eraseColor(0);
				    		Paint paint = new Paint();
				    		// An alpha of 128 out of 255 draws the copy at about half opacity.
				    		paint.setAlpha(128);
				    		cv.drawBitmap(target, 0, 0, paint);
				    		// The opaque source is freed once it has been copied, because only
				    		// newBm is returned.
				    		target.recycle();
				    		target = newBm;
				    		return BitmapUtils.toPowerOfTwo(target);
				    	} else {
				    		return BitmapUtils.toPowerOfTwo(target);
				    	}
					}
			});

			return poiItem;
		}
		return null;
	}

	final class LinkPoiItem extends ItemModel{

		/**
		 * Holds the world position and svid given to the constructor, which are handed to
		 * onPointSelected.
		 */
		private Point point;
		/**
		 * True from an ACTION_DOWN on the item until the next up, cancel, or event that lands off
		 * the item.
		 */
		private boolean selected = false;
		public LinkPoiItem(double worldX, double worldY,
				String svid, IItemMarkerAdapter markerAdapter) {
			super(worldX, worldY, markerAdapter);
			point = new Point();
			point.x = worldX;
			point.y = worldY;
			point.svid = svid;
		}

		@Override
		protected final float onGetItemHeightOffset() {
			return 0;
		}

		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			boolean isHit = testHint(event.getX(), event.getY());
			// Any event off the item clears the press, so dragging out and releasing elsewhere
			// does not select the item.
			if(!isHit) {
				this.selected = false;
				return false;
			}

			switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	this.selected = true;
	                break;
	            case MotionEvent.ACTION_MOVE:
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            	this.selected = false;
	                break;

	            case MotionEvent.ACTION_UP:
	                // A selection needs both a down and an up on the item; an up with no earlier
	                // down is ignored.
	                if (this.selected) {
	                	StreetViewController2.getInstance().onPointSelected(point);
	                	this.selected = false;
	                	// Only a completed press consumes the event; every other event that hits
	                	// the item returns false.
	                	return true;
	                }
	                break;
	        }

	        return false;
		}
	}
}
