/*
 * Inflates a compressed scene-list response and passes the bytes to the DataCallback. When the
 * callback accepts them, they are cached in the "scene_info" group under sceneFileName(svid), the
 * same path SceneLoadTask reads first.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

final class SceneDownloadCallback implements ResponseCallback{
	private StreetViewManager owner;
	private String svid;
	private DataCallback callback;
	SceneDownloadCallback(StreetViewManager owner, DataCallback callback, String svid){
		this.owner = owner;
		this.callback = callback;
		this.svid = svid;
	}
	
	@Override
	public final void onResponse(int statusCode, InputStream stream) throws IOException {
		InflaterInputStream input = new InflaterInputStream(stream);
		byte[] data;
		try {
			data = IoUtils.readAll(input);
		} finally {
			// Closing the InflaterInputStream also closes the response stream it wraps, even when
			// reading fails.
			input.close();
		}
		boolean success = callback.onData(data);
		if(success){
			StreetFileCache.save("scene_info",StreetViewManager.sceneFileName(svid), data);			
		}
	}

	@Override
	public final void onError(String url, Exception e) {
		callback.onException(e);
	}
}
