package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP request: GET, or POST when the body is given. The reply's bytes come back with
 * the charset its Content-Type names (GBK when it names none); a status other than 2xx throws.
 */
public class HttpFetcher {

	public static HttpResponse fetch(Context context, boolean isGet, String url, String userAgent, byte[] postData)
			throws Exception {
		return fetch(context, isGet, url, userAgent, postData, false);
	}

	public static HttpResponse fetch(Context context, boolean isGet, String url, String userAgent, byte[] postData,
			boolean keepAlive) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (userAgent != null && userAgent.length() > 0) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
			if (!isGet && postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.close();
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + url);
			}
			HttpResponse response = new HttpResponse();
			String type = conn.getContentType();
			int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (at >= 0) {
				response.charset = type.substring(at + 8).split(";")[0].trim();
			}
			InputStream is = conn.getInputStream();
			try {
				response.data = IoUtils.readAll(is);
			} finally {
				is.close();
			}
			return response;
		} finally {
			conn.disconnect();
		}
	}
}
