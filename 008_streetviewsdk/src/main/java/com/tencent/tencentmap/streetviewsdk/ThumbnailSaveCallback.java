/*
 * Works like the plain thumbnail callback but caches accepted bytes. The response is read whole,
 * offered to a DataCallback, and written to the given directory and file name only when the
 * callback returns true.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * 街景缩略图下载回调
 */

final class ThumbnailSaveCallback implements ResponseCallback {

    private DataCallback callback;
    private String dirPath;
    private String fileName;

    ThumbnailSaveCallback(StreetViewStore owner, DataCallback callback, String panoId, String fileName) {
        this.callback = callback;
        // The panoId argument is used as the cache directory, so all thumbnails of one panorama
        // share one directory.
        dirPath = panoId;
        this.fileName = fileName;
    }

    @Override
    public void onResponse(int statusCode, InputStream is) throws IOException {
        byte[] resultBytes = IoUtils.readAll(is);
        boolean result = callback.onData(resultBytes);
        if (result) {
            boolean r = StreetFileCache.save(dirPath, fileName, resultBytes);
            if (r) {
                new StringBuilder("存储缩略图:").append(fileName).append(r);
            }
        } else {
            callback.onException(new IOException("下载缩略图失败"));
        }
    }

    @Override
    public void onError(String url, Exception exception) {
        callback.onException(exception);
    }

}
