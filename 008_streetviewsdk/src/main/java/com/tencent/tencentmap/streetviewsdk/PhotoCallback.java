package com.tencent.tencentmap.streetviewsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 街景照片下载回调
 */

final class PhotoCallback implements HttpDownloader.DownloadCallback {

    private DataCallback callback;
    private String savePath;
    PhotoCallback(StreetViewStore owner, DataCallback callback, String savePath) {
        this.callback = callback;
        this.savePath = savePath;
    }

    /**
     * Buffers the raw body, then caches it as photo.dat under savePath only if the callback
     * accepts it. A rejection is reported to the same callback as an IOException.
     */
    @Override
    public void onStream(int contentLen, InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i <= contentLen; i++) {
            bos.write(is.read());
        }
        byte[] resultBytes = bos.toByteArray();
        boolean result = callback.onData(resultBytes);
        if (result) {
            ViewUtil.saveFile(savePath, "photo.dat", resultBytes);
        } else {
            callback.onException(new IOException("下载缩略图失败"));
        }
    }

    @Override
    public void onFailure(String url, Exception exception) {
        callback.onException(exception);
    }

}
