/*
 * Turns up to three entrance records into tappable icons in the street view, and moves the viewer
 * to an entrance when its icon is tapped. getItem pairs each entrance with the view at the same
 * index, so both lists must line up. Each icon's bitmap is rendered from its view on demand. That
 * view's measured size becomes the icon size.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.StreetViewController;
import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

public class EntranceOverlay extends ItemizedOverlay {
	private ArrayList<EntranceInfo> entrances;
	private ArrayList<? extends View> views;

	public EntranceOverlay(ArrayList<EntranceInfo> entrances, ArrayList<? extends View> views) {
		this.entrances = entrances;
		this.views = views;
	}

	@Override
	public int size() {
		// Caps the item count at three even when more entrances exist, so views needs at least
		// that many entries for the index lookups.
		return Math.min(3,entrances.size());
	}

	@Override
	public ItemModel getItem(final int index) {
		final EntranceInfo entrance = entrances.get(index);
		if (index >= entrances.size()) {
			return null;
		}
		final View tipsView = views.get(index);
		if (entrance == null || tipsView == null) {
			return null;
		}
		final int width = tipsView.getWidth();
		final int height = tipsView.getHeight();
		// An Android view that has not been laid out yet reports zero size, so no item is produced
		// until it has been measured.
		if (width == 0 || height == 0) {
			return null;
		}
		ItemModel item = new ItemModel(entrance.rex, entrance.rey, new ItemModel.IItemMarkerAdapter() {

			@Override
			public void onGetMarker(boolean suc) {
			}

			@Override
			public int getMarkerWidth() {
				return width;
			}

			@Override
			public String getMarkerUID() {
				// Combines the entrance id with the current scene's svid, so the same entrance
				// gets a different marker id, and thus a different cached texture, in each scene.
				return "entrance" + entrance.reid + "" + StreetViewController.getInstance().getCurrentSvid();
			}

			@Override
			public int getMarkerHeight() {
				return height;
			}

			@Override
			public Bitmap getMarker(int state) {
				return captureTip(tipsView, width, height);
			}
		});
		return item;
	}

	@Override
	public void onTap(int index, float x, float y) {
		EntranceInfo entrance = entrances.get(index);
		if (entrance == null) {
			return;
		}
		Point goPoint = new Point();
		goPoint.x = entrance.rex;
		goPoint.y = entrance.rey;
		goPoint.svid = entrance.reid;
		// The current state is saved before moveTo changes the scene to the point built from the
		// entrance's coordinates and id.
		StreetViewController.getInstance().saveCurrentState();
		StreetViewController.getInstance().moveTo(goPoint);
	}

	private Bitmap captureTip(View view, int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// Clears to fully transparent so the areas the view does not paint stay see-through in the
		// texture.
		bm.eraseColor(0);
		view.draw(canvas);
		// The padding matches ItemModel's texture coordinates, which it derives from the next
		// power of two of the width and height.
		Bitmap adapterBm = BitmapUtils.padToPowerOfTwo(bm);
		return adapterBm;
	}

}
