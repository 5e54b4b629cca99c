/*
 * Keeps an ordered list of overlays, draws them first to last and offers touches and taps last to
 * first, so the most recently added overlay gets the first chance to consume input. Every access
 * locks on the list, so drawing and input dispatch never iterate it while it is being changed.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.TextureCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class OverlayManager {
	private ArrayList<Overlay> overlays = new ArrayList<Overlay>();

	public void clear() {
		synchronized (overlays) {
			overlays.clear();
		}
	}

	public void addOverlay(Overlay overlay) {
		synchronized (overlays) {
			for (Overlay ol : overlays) {
				// Deduplicates by runtime class name: at most one overlay of each class is kept,
				// and a later instance of the same class is ignored rather than replacing the
				// earlier one.
				boolean isContain = ol.getClass().getName().equals(overlay.getClass().getName());
				if (isContain) {
					return;
				}
			}
			overlays.add(overlay);
		}
	}

	public void drawAll(GL10 gl, TextureCache textureCache) {
		synchronized (overlays) {
			for (Overlay overlay : overlays) {
				overlay.draw(gl, textureCache);
			}
		}
	}

	public boolean dispatchTouch(MotionEvent event) {
		synchronized (overlays) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = overlays.get(i);
				boolean isHandle = overlay.onTouch(event);
				if (isHandle) {
					return true;
				}
			}
			return false;
		}
	}

	public final boolean dispatchTap(float x, float y) {
		synchronized (overlays) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				Overlay overlay = overlays.get(i);
				boolean isHandle = overlay.onTap(x, y);
				if (isHandle) {
					return true;
				}
			}
			return false;
		}
	}

}
