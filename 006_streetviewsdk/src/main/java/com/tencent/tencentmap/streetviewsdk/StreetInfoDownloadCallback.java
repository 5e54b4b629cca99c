/*
 * Inflates a compressed street-info response and hands the bytes to the DataCallback. Accepted
 * data is stored as "street_info.dat" under the scene id, which is the file
 * StreetViewManager.loadStreetInfoFile reads back. Rejected data is reported as a plain Exception.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

final class StreetInfoDownloadCallback implements ResponseCallback {
	private DataCallback callback;
	private String sceneId;

	StreetInfoDownloadCallback(StreetViewManager owner, DataCallback callback, String sceneId) {
		this.callback = callback;
		this.sceneId = sceneId;
	}
	
	@Override
	public final void onResponse(int statusCode, InputStream stream)
			throws IOException {
		InflaterInputStream input = new InflaterInputStream(stream);
		byte[] pojoData;
		try {
			pojoData = IoUtils.readAll(input);
		} finally {
			input.close();
		}
		boolean success = callback.onData(pojoData);
		if (success) {
			boolean stored = StreetFileCache.save(sceneId, "street_info.dat", pojoData);
			new StringBuilder().append("存储街景xml数据:").append(stored);
		} else {
			callback.onException(new Exception());
		}
	}

	@Override
	public final void onError(String url, Exception e) {
		// The reported exception carries the failing URL instead of the underlying cause, so
		// receivers can read it through getUrl.
		callback.onException(new UrlLoadException(url));
	}
}
