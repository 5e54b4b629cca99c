/*
 * Reads a whole photo response into memory and passes it to a DataCallback. Accepted bytes are
 * cached, while a rejection or a request error reaches the callback's onException.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * 街景照片下载回调
 */

final class PhotoCallback implements ResponseCallback {

    private DataCallback callback;
    private String savePath;
    PhotoCallback(StreetViewStore owner, DataCallback callback, String savePath) {
        this.callback = callback;
        this.savePath = savePath;
    }

    @Override
    public void onResponse(int statusCode, InputStream is) throws IOException {
        byte[] resultBytes = IoUtils.readAll(is);
        boolean result = callback.onData(resultBytes);
        if (result) {
            // Saving happens only after onData returns true, so data the callback could not use is
            // never written to the cache as photo.dat.
            StreetFileCache.save(savePath, "photo.dat", resultBytes);
        } else {
            callback.onException(new IOException("下载缩略图失败"));
        }
    }

    @Override
    public void onError(String url, Exception exception) {
        callback.onException(exception);
    }

}
