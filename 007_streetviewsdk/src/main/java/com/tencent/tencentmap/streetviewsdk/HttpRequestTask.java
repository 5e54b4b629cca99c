/*
 * Runs one HTTP fetch on a background thread and hands the outcome to an HttpCallback.
 * doInBackground calls HttpFetcher and keeps the response bytes and charset in fields. When retry
 * is allowed it retries on exceptions, switching to a host-replaced URL for the last attempt.
 * onPostExecute forwards the result only if the callback still carries this task's request id.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

/**
 * 请求的异步任务。
 */
public class HttpRequestTask extends AsyncTask<Context, Void, Boolean> {
    private int id;
    private boolean isGetOrPost;
    private String url;
    private String userAgent;
    private byte[] postData;
    private boolean retry;
    private boolean keepAlive;
    private HttpCallback callback;

    /**
     * Filled only on success; they stay null when every attempt fails, so onResponse then gets
     * null data and charset.
     */
    private byte[] responseData;
    private String responseCharset;

    /**
     * 构造函数。
     * @param id
     * @param isGetOrPost
     * @param url
     * @param userAgent
     * @param postData
     * @param retry
     * @param keepAlive
     * @param callback
     */
    public HttpRequestTask(int id, boolean isGetOrPost, String url, String userAgent, byte[] postData, boolean retry, boolean keepAlive, HttpCallback callback) {
        this.id = id;
        this.isGetOrPost = isGetOrPost;
        this.url = url;
        this.userAgent = userAgent;
        this.postData = postData;
        this.retry = retry;
        this.keepAlive = keepAlive;
        this.callback = callback;
    }

    /**
     * 执行异步任务。
     * @param params 上下文。
     * @return
     */
    @Override
    protected Boolean doInBackground(Context... params) {
        // execute must be given exactly one Context; any other argument count fails without
        // sending a request.
        if (params == null || params.length != 1) {
            return false;
        }
        Context context = params[0];
        int retryTimes = 0;
        String tmpUrl = url;
        while (true) {
            try {
                // 发起请求。
                HttpResponse resp = HttpFetcher.fetch(context, isGetOrPost, tmpUrl, userAgent, this.postData, keepAlive);
                responseData = resp.data;
                responseCharset = resp.charset;
                return true; // 完成请求。
            }
            // 如果出现异常。
            catch (Exception e) {
                ++ retryTimes; // 重试次数。
                // 如果允许重试，则执行重试操作。
                if (retry && retryTimes <= 3 && !isCancelled()) {
                    try {
                        // An interrupt during the pause is swallowed and the next attempt starts
                        // at once.
                        Thread.sleep(2000); // 2秒后继续重试。
                    } catch (InterruptedException e1) {
                    }
                    // 重试3次。
                    if (retryTimes == 3){
                        // 第三次使用反代。
                        tmpUrl = replaceHostWithIp(url);
                    }
                } else {
                    break;
                }
            }
        }
        return false; // 没请求成功，只能认为请求失败了。
    }

    @Override
    protected void onPostExecute(Boolean resultOK) {
        // A newer dispatch on the same callback raises its request id, so this older result is
        // dropped instead of delivered.
        if (callback != null && callback.getRequestId() == id) {
            callback.onResponse(resultOK, responseData, responseCharset);
        }
    }

    // 替换地址-反向代理。
    private String replaceHostWithIp(String url) {
        String tmpUrl = null;
        try{
            URL newUrl = new URL(url);
            String host = newUrl.getHost();
            int port = newUrl.getPort();
            if(port == -1){
                port = 80;
            }
            if (url.indexOf(host + ":" + port) != -1) {
                tmpUrl = url.replaceFirst(host + ":" + port, "203.0.113.23:80");
            } else {
                tmpUrl = url.replaceFirst(host, "203.0.113.23:80");
            }
        }catch (Exception e) {

        }

        if (StringUtils.isEmpty(tmpUrl)) {
            tmpUrl = url;
        }
        return tmpUrl;
    }
}
