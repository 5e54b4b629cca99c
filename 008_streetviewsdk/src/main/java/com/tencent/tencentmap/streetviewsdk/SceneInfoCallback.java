/*
 * Inflates a zlib-compressed scene response and passes the decompressed bytes to a DataCallback.
 * Accepted bytes are cached in the scene_info directory under the scene id plus .dat. Unlike the
 * other callbacks, a rejected payload is neither saved nor reported as an exception; only request
 * errors reach onException.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * 场景数据下载回调
 */

final class SceneInfoCallback implements ResponseCallback {

    private DataCallback callback;
    private String sceneId;

    SceneInfoCallback(StreetViewStore owner, DataCallback callback, String panoId) {
        this.owner = owner;
        this.callback = callback;
        sceneId = panoId;
    }

    @Override
    public void onResponse(int statusCode, InputStream is) throws IOException {
        // 对返回数据的zip解压
        InflaterInputStream iis = new InflaterInputStream(is);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        // read returns one inflated byte at a time, and -1 marks the end of the compressed stream.
        while ((b = iis.read()) != -1) {
            bos.write(b);
        }
        iis.close();
        byte[] resultBytes = bos.toByteArray();
        boolean result = callback.onData(resultBytes);
        if (result) {
            String name = StreetViewStore.datFileName(sceneId);
            StreetFileCache.save("scene_info", name, resultBytes);
        }
    }

    @Override
    public void onError(String url, Exception exception) {
        callback.onException(exception);
    }

    private StreetViewStore owner;
}
