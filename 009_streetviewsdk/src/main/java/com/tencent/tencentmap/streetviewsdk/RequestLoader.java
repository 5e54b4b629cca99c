package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * Carries out a StreetViewRequester's request and hands the result back to it.
 */
public interface RequestLoader {
	void load(Context context, int requestId, boolean isGet, String url, String userAgent, byte[] postData,
			boolean retryOnFailure, boolean isImage, StreetViewRequester requester);
}
