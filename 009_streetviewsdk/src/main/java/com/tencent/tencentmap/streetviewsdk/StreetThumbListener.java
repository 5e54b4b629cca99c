package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;

/**
 * Hears the result of StreetViewPanorama.requestStreetThumb, off the main thread.
 */
public interface StreetThumbListener {
	void onGetThumb(Bitmap bitmap);

	void onGetThumbFail();
}
