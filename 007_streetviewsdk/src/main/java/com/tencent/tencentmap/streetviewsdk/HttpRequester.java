package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * http请求体接口。
 */
public interface HttpRequester {

	/**
	 * 请求。
	 * @param context  上下文
	 * @param id 请求id。
	 * @param isGetOrPost 请求方式（get或post）。
	 * @param url 请求url。
	 * @param userAgent 请求的user-agent。
	 * @param postData post方式是要提交的数据。
	 * @param retry 请求错误时是否进行重试。
	 * @param keepAlive 是否保持连接。
	 * @param callback 请求后数据回调。
	 */
	void request(Context context, int id, boolean isGetOrPost, String url, String userAgent,
				 byte[] postData, boolean retry, boolean keepAlive, HttpCallback callback);
}
