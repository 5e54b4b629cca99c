/*
 * Reads a thumbnail response completely and passes it to the DataCallback without caching it; a
 * rejected body and a transport error both reach onException.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

public final class ThumbnailRequest implements ResponseCallback{
	private DataCallback callback;
	
	public ThumbnailRequest(StreetViewManager owner, DataCallback callback){
		this.callback = callback;
	}
	
	@Override
	public final void onResponse(int statusCode, InputStream stream) throws IOException {
		byte[] thumbData = IoUtils.readAll(stream);
		boolean success = callback.onData(thumbData);
		if(!success){
			callback.onException(new IOException("下载缩略图失败"));
		}
	}

	@Override
	public final void onError(String url, Exception e) {
		callback.onException(e);
	}
}
