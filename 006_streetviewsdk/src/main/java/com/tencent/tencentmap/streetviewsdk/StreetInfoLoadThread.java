/*
 * Loads a scene's street info on its own thread, from the cache when possible. On a cache miss or
 * rejected file, it downloads JSON through the shared HttpLoader, and StreetInfoDownloadCallback
 * handles the response.
 */
package com.tencent.tencentmap.streetviewsdk;

public final class StreetInfoLoadThread extends Thread {
	private String svid;
	private StreetViewManager owner;
	private DataCallback callback;
	
	public StreetInfoLoadThread(StreetViewManager owner, String svid, DataCallback callback){
		this.owner = owner;
		this.svid = svid;
		this.callback = callback;
	}
	
	@Override
	public final void run(){
		// This is true only when the cached file exists and the callback accepts it.
		boolean hitCache = StreetViewManager.loadStreetInfoFile(svid, callback);
		if(!hitCache){
			StringBuffer sb = new StringBuffer();
			sb.append("http://sv.map.qq.com/sv?").append("svid=");
			sb.append(svid);
			sb.append("&pf=").append("android");
			sb.append("&output=json");
			sb.append("&fm=1");
			String url = sb.toString();
			new StringBuilder("street url:").append(url);
			this.owner.downloader.load(url, new StreetInfoDownloadCallback(owner, this.callback, svid));
		}
	}
}
