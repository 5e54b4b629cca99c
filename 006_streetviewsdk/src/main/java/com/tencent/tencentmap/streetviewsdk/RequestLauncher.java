/*
 * Wraps one request in a StreetRequestTask, keeps it in task and runs it with the application
 * context. The third argument becomes the task's secure flag.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

public class RequestLauncher {
    public StreetRequestTask task;

    public void startRequest(Context context, int requestId, boolean requiredModuleInstall, String url, String referer, byte[] body, boolean retryOnFail, boolean compressed, StreetRequest callback) {
        this.task = new StreetRequestTask(requestId, requiredModuleInstall, url, referer, body, retryOnFail, compressed, callback);
        this.task.execute(new Context[]{context.getApplicationContext()});
    }
}
