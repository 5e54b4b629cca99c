/*
 * Runs in the background, reading a scene list from the "scene_info" cache group. When the cached
 * file is absent or the callback rejects it, the task requests the list as JSON and lets
 * SceneDownloadCallback handle the reply.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.AsyncTask;

import java.io.InputStream;

public final class SceneLoadTask extends AsyncTask<String, Void, Void> {
	private StreetViewManager owner;
	private DataCallback callback;
	public SceneLoadTask(StreetViewManager owner, DataCallback callback){
		this.owner = owner;
		this.callback = callback;
	}
	
	@Override
	protected final Void doInBackground(String... sceneIds) {
		final String sceneId = sceneIds[0];
		// This path must match the one SceneDownloadCallback writes; for example, scene "abc" maps
		// to "abc.dat".
		String path = StreetViewManager.sceneFileName(sceneId);
		InputStream stream = StreetFileCache.open("scene_info", path);
		boolean hitCache = false;
		if(stream != null){
			hitCache = callback.onInputStream(stream);
		}
		if(!hitCache){
			String url = "http://sv.map.qq.com/photos?id=" + sceneId + "&output=json&fm=1";
			new StringBuilder().append("loadScene:").append(url);
			this.owner.downloader.load(url, new SceneDownloadCallback(owner, callback ,sceneId));
		}
		return null;
	}
}
