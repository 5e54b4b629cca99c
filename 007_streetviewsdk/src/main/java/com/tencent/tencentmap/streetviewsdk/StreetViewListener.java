package com.tencent.tencentmap.streetviewsdk;

import android.view.View;

import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;

/**
 * Callbacks for a ready view, network, data and key failures, load completion, and the overlay to
 * add.
 */
public interface StreetViewListener {
	void onViewReturn(View streetView);
	void onNetError();
	void onDataError();
	void onAuthFail();
	ItemizedOverlay getOverlay();
	void onLoaded();
}
