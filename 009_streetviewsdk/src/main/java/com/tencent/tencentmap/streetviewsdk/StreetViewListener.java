/*
 * Callbacks for network and parser failures, a finished street load, and overlay loading.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;

public interface StreetViewListener {
	boolean onNetException();
	boolean onParserException();
	void onStreetLoaded();
	void onLoadOverlay(OverlayManager overlay);
}
