/*
 * Runs one HTTP fetch through HttpFetcher on a background thread and hands the bytes and charset
 * to the StreetRequest on the UI thread. When retryOnFail is set, failures are retried after
 * two-second pauses, and the last attempt goes to a rewritten URL.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

public final class StreetRequestTask extends AsyncTask<Context, Void, Boolean> {
    private StreetRequest callback;
    private String referer;
    private int requestId;
    private byte[] resultData;
    private boolean compressed;
    private byte[] body;
    private String url;
    private String resultCharset;
    private boolean secure;
    private boolean retryOnFail;

    @Override
    protected final void onPostExecute(Boolean successful) {
        // Only the callback's latest request is reported. After a failure, resultData and
        // resultCharset are still null.
        if (this.callback != null && this.callback.getRequestId() == this.requestId) {
            this.callback.onResponse(successful.booleanValue(), this.resultData, this.resultCharset);
        }
    }

    @Override
    protected final Boolean doInBackground(Context... params) {
        return doRequest(params);
    }

    public StreetRequestTask(int requestId, boolean secure, String url, String referer, byte[] body, boolean retryOnFail, boolean compressed, StreetRequest callback) {
        this.requestId = requestId;
        this.secure = secure;
        this.url = url;
        this.referer = referer;
        this.body = body;
        this.retryOnFail = retryOnFail;
        this.compressed = compressed;
        this.callback = callback;
    }

    private Boolean doRequest(Context... params) {
        // Exactly one Context is required; anything else fails without fetching.
        if (params == null || params.length != 1) {
            return Boolean.valueOf(false);
        }
        Context context = params[0];
        int retry = 0;
        String localUrl = this.url;
        while (true) {
            try {
                HttpResponse response = HttpFetcher.fetch(context, this.secure, localUrl, this.referer, this.body, this.compressed);
                this.resultData = response.data;
                this.resultCharset = response.charset;
                return Boolean.valueOf(true);
            } catch (Exception e) {
                // With retryOnFail, failures 1 and 2 sleep and retry the same URL, failure 3
                // switches to rewriteToIp, and failure 4 exceeds 3, so at most four attempts run.
                // Without retryOnFail, or once cancelled, the first failure returns false.
                retry++;
                if (this.retryOnFail && retry <= 3 && !isCancelled()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e2) {
                    }
                    // On the third retry, fall back to a fixed server address.
                    if (retry == 3) {
                        localUrl = rewriteToIp(this.url);
                    }
                } else {
                    return Boolean.valueOf(false);
                }
            }
        }
    }

    /**
     * Replaces the host, together with its port when the text host:port appears, by a fixed
     * address on port 80. For a URL with no port, getPort gives -1, so port becomes 80; if host:80
     * is not in the text, only the host is replaced. A malformed URL returns the input unchanged.
     */
    private static String rewriteToIp(String url) {
        String newUrl = null;
        try {
            URL forward = new URL(url);
            String host = forward.getHost();
            int port = forward.getPort();
            if (port == -1) {
                port = 80;
            }
            if (url.indexOf(host + ":" + port) != -1) {
                newUrl = url.replaceFirst(host + ":" + port, "203.0.113.23:80");
            } else {
                newUrl = url.replaceFirst(host, "203.0.113.23:80");
            }
        } catch (Exception e) {
        }
        if (newUrl == null || newUrl.trim().length() == 0) {
            return url;
        }
        return newUrl;
    }
}
