/*
 * Tries the cached thumbnail for the svid and model type on its own thread. On a miss or rejection
 * it requests tile x=0, y=0 at the given level. It passes thumbFileName(type) to
 * ThumbDownloadCallback, so the download is stored where loadThumbFile reads.
 */
package com.tencent.tencentmap.streetviewsdk;

public final class ThumbLoadThread extends Thread{
	private String svid;
	private StreetViewManager owner;
	private ModelType type;
	private DataCallback callback;
	private int level;

	public ThumbLoadThread(StreetViewManager owner, String svid, ModelType ptype, DataCallback callback, int level) {
		this.owner = owner;
		this.svid = svid;
		this.type = ptype;
		this.callback = callback;
		this.level = level;
	}
	
	@Override
	public final void run(){
		boolean hitCache = owner.loadThumbFile(svid, type, callback);
		if(!hitCache){
			String fileName = StreetViewManager.thumbFileName(type);
			StringBuffer sb = new StringBuffer();
			sb.append("http://sv1.map.qq.com/");
			sb.append("mthumb?svid=").append(svid);
			sb.append("&x=0&y=0&level=").append(level).append("&size=0");
			StreetViewManager.appendMapType(sb, type);
			String url = sb.toString();
			owner.downloader.load(url, new ThumbDownloadCallback(owner, callback, svid, fileName));
		}
	}
}
