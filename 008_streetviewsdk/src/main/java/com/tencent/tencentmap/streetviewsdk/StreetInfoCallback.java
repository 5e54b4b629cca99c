/*
 * Inflates a compressed street-info response and hands the bytes to a DataCallback. Accepted data
 * is saved as street_info.dat under the given path, the same name that
 * StreetViewStore.readStreetInfo opens.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * 街景简单属性下载回调
 */

final class StreetInfoCallback implements ResponseCallback {

    private DataCallback callback;
    private String savePath;

    StreetInfoCallback(StreetViewStore owner, DataCallback callback, String savePath) {
        this.callback = callback;
        this.savePath = savePath;
    }

    @Override
    public void onResponse(int statusCode, InputStream is) throws IOException {
        // 解压数据包并返回XML
        InflaterInputStream iis = new InflaterInputStream(is);
        byte[] data = IoUtils.readAll(iis);
        iis.close();
        boolean ok = callback.onData(data);
        if (ok) {
            // 存在本地
            boolean tagResult = StreetFileCache.save(savePath, "street_info.dat", data);
            new StringBuilder("存储街景xml数据:").append(tagResult);
        } else {
            callback.onException(new Exception());
        }
    }

    @Override
    public void onError(String url, Exception exception) {
        // Request failures are wrapped as a UrlLoadException that carries the failed URL, so the
        // original exception is not passed on.
        callback.onException(new UrlLoadException(url));
    }

}
