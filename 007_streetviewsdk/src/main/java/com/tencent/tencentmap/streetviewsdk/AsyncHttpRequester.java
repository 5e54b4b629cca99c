/*
 * Adapts the HttpRequester interface to HttpRequestTask, starting one new background task per
 * request on the application context.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * 异步的http请求器。
 */
public class AsyncHttpRequester implements HttpRequester {
	private HttpRequestTask task; // 请求任务。
	
	
	@Override
	public void request(Context context, int id, boolean isGetOrPost, String url, String userAgent,
			byte[] postData, boolean retry, boolean keepAlive, HttpCallback callback) {
		// Each call replaces the stored task, but an earlier task keeps running and still reports
		// through its own callback.
		task = new HttpRequestTask(id, isGetOrPost, url, userAgent, postData, retry, keepAlive, callback);
		task.execute(context.getApplicationContext()); // 执行。
	}

}
