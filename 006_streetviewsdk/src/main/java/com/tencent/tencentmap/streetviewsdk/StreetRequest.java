/*
 * Base for one-shot HTTP requests whose result arrives in onResponse. Each call to request takes a
 * new id from a counter shared by all instances and starts a task. StreetRequestTask only delivers
 * a response while that id is still current, so a newer request on the same object supersedes an
 * older one.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

public abstract class StreetRequest {
    private static int sequence = 0;
    private static byte[] lock = new byte[0];
    private RequestLauncher launcher;
    private int requestId;

    public abstract void onResponse(boolean z, byte[] bArr, String str);

    public StreetRequest() {
        this.launcher = new RequestLauncher();
    }

    public final void request(Context context, String url, String referer, boolean useSsl) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            synchronized (lock) {
                sequence++;
                this.requestId = sequence;
            }
            this.launcher.startRequest(context, this.requestId, true, url, referer, null, true, false, this);
            return;
        }
        // With no network, the failure is reported at once on the calling thread, without an id or
        // task.
        onResponse(false, null, null);
    }

    public final int getRequestId() {
        return this.requestId;
    }
}
