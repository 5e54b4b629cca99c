/*
 * Loads a scene photo in the background, trying the file cache first and otherwise downloading it
 * through the shared HttpLoader, with PhotoDownloadCallback handling the reply.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.AsyncTask;

import java.io.InputStream;

public final class PhotoLoadTask extends AsyncTask<String, Void, Void> {
	private StreetViewManager owner;
	private DataCallback callback;
	
	public PhotoLoadTask(StreetViewManager owner, DataCallback callback){
		this.owner = owner;
		this.callback = callback;
	}
	
	@Override
	protected final Void doInBackground(String... svids) {
		// Only the first argument is read, so execute must be given at least one svid.
		final String svid = svids[0];
		InputStream stream = StreetFileCache.open(svid, "photo.dat");
		boolean hitCache = false;
		if (stream != null) {
			hitCache = callback.onInputStream(stream);
		}
		// A missing cache file and a cached file the callback rejects both lead to a download, so
		// rejected cached data is fetched again.
		if (!hitCache) {
			StringBuffer sb = new StringBuffer();
			sb.append("http://sv3.map.qq.com/image?").append("svid=").append(
					svid);
			sb.append("&source=").append("soso");
			sb.append("&type=").append("exhibit");
			sb.append("&from=").append("android");
			String url = sb.toString();
			this.owner.downloader.load(url, new PhotoDownloadCallback(owner, callback, svid));
		}
		return null;
	}
}
