package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking GET on the caller's thread. A 2xx reply goes to onResponse; any other status, an I/O
 * failure, an IOException or RuntimeException thrown by onResponse, or a request that cancel
 * aborted in flight (the connection then throws either) goes to onError with the URL.
 */
public class HttpLoader {
	private final List<HttpURLConnection> running = new ArrayList<HttpURLConnection>();

	public void load(String url, ResponseCallback callback) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			synchronized (running) {
				running.add(conn);
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status);
			}
			InputStream is = conn.getInputStream();
			try {
				callback.onResponse(status, is);
			} finally {
				is.close();
			}
		} catch (IOException | RuntimeException e) {
			callback.onError(url, e);
		} finally {
			if (conn != null) {
				synchronized (running) {
					running.remove(conn);
				}
				conn.disconnect();
			}
		}
	}

	public void cancel() {
		synchronized (running) {
			for (HttpURLConnection conn : running) {
				conn.disconnect();
			}
			running.clear();
		}
	}
}
