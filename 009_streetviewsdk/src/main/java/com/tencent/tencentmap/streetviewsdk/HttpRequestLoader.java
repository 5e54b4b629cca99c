/*
 * Hands each StreetViewRequester request, with every argument unchanged, to a new FetchTask and
 * starts it with execute.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * Runs each request as a FetchTask in the background.
 */
public class HttpRequestLoader implements RequestLoader {
	@Override
	public void load(Context context, int requestId, boolean isGet, String url, String userAgent, byte[] postData,
			boolean retryOnFailure, boolean isImage, StreetViewRequester requester) {
		// The task gets the application context rather than the one the caller passed.
		new FetchTask(requestId, isGet, url, userAgent, postData, retryOnFailure, isImage, requester)
				.execute(context.getApplicationContext());
	}
}
