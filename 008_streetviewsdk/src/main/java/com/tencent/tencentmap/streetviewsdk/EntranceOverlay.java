/*
 * Shows at most three entrances as tappable markers in the panorama's item overlay. Each marker
 * bitmap is drawn from the view at the same index in a parallel view list, so the entrance and
 * view lists must line up and each view must already be measured. Tapping an item passes that
 * entrance's position and id to PanoramaManager as the next point.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

public final class EntranceOverlay extends ItemizedOverlay{
	
	private ArrayList<? extends View> entranceViews;
	private ArrayList<EntranceInfo> entrances;
	
	public  EntranceOverlay(ArrayList<EntranceInfo> enterances,ArrayList<? extends View> entranceViews) {
    	// Type 3 is the value OverlayManager checks against typeThreeVisible, so clearing that
    	// flag hides this overlay from drawing and input.
    	this.overLayType = 3;
		this.entrances = enterances;
		this.entranceViews = entranceViews;
	}
	
	@Override
	public  int size() {
		// Caps the count at three. For example, five entrances expose only indexes 0 to 2, while
		// two entrances expose their own count of two.
		return Math.min(3, entrances.size());
	}

	@Override
	public  ItemModel getItem(int index){		
		final EntranceInfo enterance = entrances.get(index);
		if(index >= entrances.size())return null;
		final View markerView = entranceViews.get(index);
		
		if(enterance == null || markerView == null)return null;
		final int width = markerView.getWidth();
		final int height = markerView.getHeight();
		
		// An unmeasured view has zero width or height and cannot be drawn into a bitmap, so the
		// item is skipped by returning null.
		if(width == 0 || height == 0)return null;
		
		
		ItemModel ret = new ItemModel(enterance.rex,enterance.rey, new ItemModel.IItemMarkerAdapter() {
			@Override
			public String getMarkerUID() {
				// The key combines reid with the current panorama's svid.
				return "entrance"+enterance.reid + PanoramaManager.getInstance().getSvid();
			}
			@Override
			public Bitmap getMarker(int focus) {
				// Renders the view into a transparent ARGB bitmap of its measured size, then
				// passes it through BitmapUtils.toPowerOfTwo. The focus argument is ignored, so
				// the focused and normal markers look the same.
				Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				bm.eraseColor(0xFFFFFFFF & Color.TRANSPARENT);
				markerView.draw(canvas);
				bm = BitmapUtils.toPowerOfTwo(bm);
				return bm;
			}
			@Override
			public int getMarkerWidth() {
				return width;
			}
			@Override
			public int getMarkerHeight() {
				return height;
			}
			
			@Override
			public void onGetMarker(boolean sucess) {
				
			}
		});	
		
		return ret;
	}
	
	@Override
	public void onTap(int i, float x, float y) {
		EntranceInfo enterance = entrances.get(i);
		if(enterance != null){
			// The tap target takes the entrance's rex and rey as coordinates and reid as its svid.
			Point p = new Point();
			p.x = enterance.rex;
			p.y = enterance.rey;
			p.svid = enterance.reid;
			
			// saveViewState is called before onTapPoint; keep that order.
			PanoramaManager.getInstance().saveViewState();
			PanoramaManager.getInstance().onTapPoint(p);
		}
	}
	
	
	
}
