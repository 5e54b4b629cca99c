/*
 * Reads a thumbnail response into memory and passes it to a DataCallback without caching it. A
 * rejection becomes an IOException, and a request error is forwarded unchanged, both through
 * onException.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * 街景缩略图下载回调
 */

public final class ThumbnailCallback implements ResponseCallback {

    private DataCallback callback;

    public ThumbnailCallback(StreetViewStore owner, DataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(int statusCode, InputStream is) throws IOException {
        byte[] resultBytes = IoUtils.readAll(is);
        boolean result = callback.onData(resultBytes);
        if (!result) {
            callback.onException(new IOException("下载缩略图失败"));
        }
    }

    @Override
    public void onError(String url, Exception exception) {
        callback.onException(exception);
    }

}
