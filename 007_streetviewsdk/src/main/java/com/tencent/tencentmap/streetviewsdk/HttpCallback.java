package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * 异步请求的回调方法。这个回调类使用了策略模式，最终请求数据交给了AsyncHttpRequester。
 */
public abstract class HttpCallback {
    private int requestId; // 用于标识每次请求的唯一id，来源sRequestCounter。
    /**
     * Each callback has its own requester, which starts one background task per request.
     */
    private HttpRequester requester = new AsyncHttpRequester(); // 请求体。
    private static int sRequestCounter = 0; // 静态变量，防止多线程同时修改时数据不一致，必须。
    /**
     * Static, so all instances share it and request ids stay unique across callbacks.
     */
    private static byte[] sLock = new byte[0]; // 多线程编程，同步锁。
    /**
     * 构造函数。
     */
    public HttpCallback() {
        this(false);
    }

    /**
     * 构造函数。
     * @param socketPattern 是否使用socket连接，目前底层只有异步Http请求器，尚未实现socket请求器，所以这个变量只预留着。
     */
    public HttpCallback(boolean socketPattern) {
    }

    /**
     * 请求（Get方式）
     * @param context
     * @param url
     * @param userAgent
     * @param retry
     */
    public void load(Context context, String url, String userAgent, boolean retry) {
        // GET with no body and no keep-alive.
        dispatch(context, true, url, userAgent, null, retry, false);
    }
    /**
     * 请求 。
     * @param context 上下文
     * @param isGetOrPost 请求方式（get或post）。
     * @param url 要请求的url。
     * @param userAgent 用户端代理（不确定用户）。
     * @param postData 要请求的数据（对应post请求方式）。
     * @param retry 请求错误时是否进行重试。
     * @param keepAlive 是否保持连接。
     */
    private void dispatch(Context context, boolean isGetOrPost, String url, String userAgent, byte[] postData, boolean retry, boolean keepAlive) {
        // 检查网络.
        if (!NetworkUtils.isNetworkAvailable(context)) { // 网络不可用。
            // With no network, onResponse runs at once on the caller's thread and no request id is
            // assigned.
            onResponse(false, null, null); // 网络问题，请求失败，不需要返回响应数据，所以传null。
            return;
        }
        synchronized (sLock) {
            // Each dispatch gets a new id. Reusing a callback makes HttpRequestTask drop the
            // earlier request's response, because the ids no longer match.
            ++ sRequestCounter; // 每个请求对象的id，id由静态变量sRequestCounter控制，自增。
            this.requestId = sRequestCounter;
        }
        // 请求数据。
        this.requester.request(context, this.requestId, isGetOrPost, url, userAgent, postData, retry, keepAlive, this);
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * 当请求响应时自动回调的方法。
     */
    public abstract void onResponse(boolean resultOK, byte[] responseData, String contentCharset);
}
