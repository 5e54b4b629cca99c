/*
 * Handles a scene photo download by reading the whole body and passing it to the DataCallback. The
 * bytes are cached as "photo.dat" under the scene id only when the callback accepts them, which is
 * the file PhotoLoadTask opens first.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

final class PhotoDownloadCallback implements ResponseCallback {
	private DataCallback callback;

	private String sceneId;

	PhotoDownloadCallback(StreetViewManager owner, DataCallback callback, String sceneId) {
		this.callback = callback;
		this.sceneId = sceneId;
	}

	@Override
	public final void onResponse(int statusCode, InputStream stream) throws IOException {
		byte[] thumbData = IoUtils.readAll(stream);
		boolean success = callback.onData(thumbData);
		if (success) {
			StreetFileCache.save(sceneId, "photo.dat", thumbData);
		} else {
			callback.onException(new IOException("下载缩略图失败"));
		}
	}

	@Override
	public final void onError(String url, Exception e) {
		callback.onException(e);
	}
}
