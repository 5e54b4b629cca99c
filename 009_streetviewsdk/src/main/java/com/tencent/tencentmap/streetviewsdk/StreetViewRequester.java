/*
 * Base class for network requests. Each request is given a new id from a process-wide counter and
 * passed to a RequestLoader together with this requester. Subclasses receive the outcome in
 * onResult. getRequestId exposes the latest id, so result delivery such as FetchTask's can drop
 * responses from superseded requests.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

public abstract class StreetViewRequester {

	private int requestId;
	/**
	 * Instance is created per requester; every request of this requester goes through it.
	 */
	private RequestLoader loader = new HttpRequestLoader();
	private static byte[] idLock = new byte[0];
	private static int nextRequestId = 0;

	public StreetViewRequester() {
		this(false);
	}

	public StreetViewRequester(boolean forceXYZField) {
	}

	public abstract void onResult(boolean success, byte[] rawData, String url);

	/**
	 * Always a GET with no body and the image flag off.
	 */
	public void startRequest(Context context, String url,
			String userAgent, boolean retryOnFailure) {
		doRequest(context, true, url, userAgent, null,
				retryOnFailure, false);
	}

	private void doRequest(Context context, boolean isGetMethod,
			String url, String userAgent, byte[] postData,
			boolean retryOnFailure, boolean isImage) {
		// With no network, onResult is called synchronously with failure and the request id is
		// left unchanged.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			onResult(false, null, null);
			return;
		}

		// The static lock and counter keep ids unique across all requesters. Each new request
		// supersedes the previous one.
		synchronized (idLock) {
			requestId = ++nextRequestId;
		}

		loader.load(context, requestId, isGetMethod, url, userAgent, postData,
				retryOnFailure, isImage, this);
	}

	public int getRequestId() {
		return requestId;
	}
}
