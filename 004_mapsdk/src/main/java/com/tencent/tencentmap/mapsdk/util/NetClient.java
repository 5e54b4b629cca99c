package com.tencent.tencentmap.mapsdk.util;

import com.tencent.tencentmap.streetviewsdk.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步的HTTP GET请求，搜索、路线和鉴权共用。
 */
public class NetClient {

	/**
	 * Fetches the URL and keeps the body as it came, with the charset the reply names (else the
	 * response's default). A status of 400 or more throws IOException.
	 */
	public static HttpResponse request(String strUrl, String userAgent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("User-Agent", userAgent);
			HttpResponse resp = new HttpResponse();
			String contentType = conn.getContentType();
			int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			if (at >= 0) {
				resp.charset = contentType.substring(at + 8).trim();
			}
			try (InputStream in = conn.getInputStream()) {
				resp.data = in.readAllBytes();
			}
			return resp;
		} finally {
			conn.disconnect();
		}
	}
}
