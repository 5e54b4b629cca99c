/*
 * Keeps overlays in the order they were added, at most one per concrete class, and drives them.
 * Drawing walks the list forward, while touch and tap dispatch walk it backward, so the overlay
 * added last gets the first chance to consume an event. Four public flags hide overlays by their
 * overLayType from both drawing and events. Each operation holds the list's lock.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.overlay.Overlay;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * provide a class to manage all overlays
 */

public final class OverlayManager {

	/**
	 * Clearing a flag hides every overlay whose overLayType equals its number: for example, type 3
	 * for entrances and type 4 for linked points of interest.
	 */
	public boolean showType1 = true;
	public boolean showType2 = true;
	public boolean showType3 = true;
	public boolean showType4 = true;

	private ArrayList<Overlay> overlays;

	public OverlayManager() {
		overlays = new ArrayList<Overlay>();
	}

	public final void clear() {
		synchronized (this.overlays) {
			this.overlays.clear();
		}
	}

	public final void addOverlay(Overlay overlay) {
		synchronized (this.overlays) {
			for (Overlay b : this.overlays) {
				// Overlays are matched by class name, so a second overlay of a class already held
				// is ignored even if it carries different data; call clear() first to replace it.
				if (b.getClass().getName()
						.equals(overlay.getClass().getName()))
					return;
			}
			this.overlays.add(overlay);
		}
	}

	public final void drawOverlays(GL10 gl, TextureCache tc) {
		synchronized (this.overlays) {
			for (Overlay overlay : this.overlays) {
				if ((showType1 == false && overlay.overLayType == 1)
						|| (showType2 == false && overlay.overLayType == 2)
						|| (showType3 == false && overlay.overLayType == 3)
						|| (showType4 == false && overlay.overLayType == 4)) {
					continue;
				}
				overlay.draw(gl, tc);
			}
		}
	}

	public final boolean dispatchTouchEvent(MotionEvent event) {
		synchronized (this.overlays) {
			// Walks backward so that the overlay drawn last, which sits on top, is asked first.
			for (int i = this.overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = this.overlays.get(i);
				// if this overlay should not be shown, donot handle event.
				if ((showType1 == false && overlay.overLayType == 1)
						|| (showType2 == false && overlay.overLayType == 2)
						|| (showType3 == false && overlay.overLayType == 3)
						|| (showType4 == false && overlay.overLayType == 4)) {
					continue;
				}
				// Dispatch stops at the first overlay that consumes the event, so the overlays
				// below it never see it.
				if (overlay.onTouch(event))
					return true;
			}

			return false;
		}
	}

	public final boolean dispatchTap(float x, float y) {
		synchronized (this.overlays) {
			for (int i = this.overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = this.overlays.get(i);
				// if this overlay should not be shown, donot handle event.
				if ((showType1 == false && overlay.overLayType == 1)
						|| (showType2 == false && overlay.overLayType == 2)
						|| (showType3 == false && overlay.overLayType == 3)
						|| (showType4 == false && overlay.overLayType == 4)) {
					continue;
				}
				if (overlay.onTap(x, y))
					return true;
			}

			return false;
		}
	}
}
