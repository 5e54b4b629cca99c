/*
 * Runs one HTTP fetch on an AsyncTask worker through HttpFetcher. If enabled, it retries after
 * failures and sends the last retry to a rewritten host. On the main thread it passes the outcome
 * to the requester only if the requester's current request id still matches this task's id.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

public class FetchTask extends
		AsyncTask<Context, Void, Boolean> {
	private byte[] result;
	private StreetViewRequester callback;
	private int requestId;
	private boolean secure;
	private String url;
	private String cookie;
	private byte[] postData;
	private boolean retryOnFailure;
	private boolean compressed;

	/**
	 * Set from the response's charset field and passed to onResult as its third argument.
	 */
	private String resultUrl;

	public FetchTask(int requestId, boolean secure,
			String url, String cookie,
			byte[] postData, boolean retryOnFailure, boolean compressed,
			StreetViewRequester callback) {
		this.requestId = requestId;
		this.secure = secure;
		this.url = url;
		this.cookie = cookie;
		this.postData = postData;
		this.retryOnFailure = retryOnFailure;
		this.compressed = compressed;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Context... params) {
		// Exactly one Context must be passed to execute. Otherwise the task reports failure
		// without fetching.
		if (params == null) {
			return false;
		}

		if (params.length != 1) {
			return false;
		}

		Context localContext = params[0];

		int retryCount = 0;
		// Trace: the first failure sets retryCount to 1 and the second to 2; both retry the
		// original URL after 2 s. The third failure sets it to 3 and switches to rewriteHost(url).
		// The fourth failure makes it 4 and returns false, so there are at most four attempts.
		int maxRetryCount = 3;

		String localUrl = url;

		while (true) {
			try {
				HttpResponse fetchResult = HttpFetcher.fetch(localContext, secure, localUrl, cookie, postData, compressed);
				result = fetchResult.data;
				resultUrl = fetchResult.charset;
				return true;
			} catch (Exception e) {
				retryCount++;
				if (retryOnFailure && (retryCount <= maxRetryCount) && (!isCancelled())) {
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException ignored) {
						// Restores the interrupt flag, which catching InterruptedException clears,
						// and gives up.
						Thread.currentThread().interrupt();
						return false;
					}
					// the last retry goes to the fallback address
					if (retryCount == maxRetryCount) {
						localUrl = rewriteHost(url);
					}
					continue;
				}
				return false;
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A newer request on the same requester changes its id, so results from this older task
		// are dropped.
		if ((callback != null) && (callback.getRequestId() == requestId)) {
			callback.onResult(result, this.result, resultUrl);
		}
	}

	private String rewriteHost(String url) {
		String reUrl = null;
		try {
			URL uri = new URL(url);
			String host = uri.getHost();

			int port = uri.getPort();
			if (port == -1) {
				port = 80;
			}

			if (url.indexOf(host + ":" + port) != -1) {
				reUrl = url.replaceFirst(host + ":" + port, "203.0.113.23:80");
			} else {
				reUrl = url.replaceFirst(host, "203.0.113.23:80");
			}
		} catch (Exception ignored) {
		}

		// A parse failure leaves reUrl null, and the original URL is then used unchanged.
		if (StringUtils.isBlank(reUrl)) {
			reUrl = url;
		}

		return reUrl;
	}
}
