/*
 * Callbacks for data, network and auth errors, for load completion, for a returned view, and for
 * supplying an itemized overlay.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.view.View;

import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;

interface StreetViewListener {
	void onDataError();
	
	void onNetError();
	
	void onLoaded();
	
	void onViewReturn(View view);
	
	ItemizedOverlay getOverlay();
	
	void onAuthFail();
}
