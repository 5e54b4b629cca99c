/*
 * Reads a thumbnail response completely and gives it to the DataCallback. Accepted bytes are
 * cached under the svid with the file name ThumbLoadThread chose; rejected bytes and transport
 * errors go to onException.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

final class ThumbDownloadCallback implements ResponseCallback {
	private DataCallback callback;
	private String svid;
	private String thumbFileName;
	
	ThumbDownloadCallback(StreetViewManager owner, DataCallback callback,String svid, String thumbFileName){
		this.callback = callback;
		this.svid = svid;
		this.thumbFileName = thumbFileName;
	}
	
	@Override
	public final void onResponse(int statusCode, InputStream stream) throws IOException {
		byte[] thumbData = IoUtils.readAll(stream);
		boolean success = callback.onData(thumbData);
		if(success){
			// This name comes from thumbFileName, so a later loadThumbFile for the same type finds
			// the file.
			boolean saved = StreetFileCache.save(svid, thumbFileName, thumbData);
			if(saved){
				new StringBuilder().append("存储缩略图:").append(thumbFileName).append(saved);
			}
		}else{
			callback.onException(new IOException("下载缩略图失败"));
		}
	}

	@Override
	public final void onError(String url, Exception e) {
		callback.onException(e);
	}
}
