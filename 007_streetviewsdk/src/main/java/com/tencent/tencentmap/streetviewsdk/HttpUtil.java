package com.tencent.tencentmap.streetviewsdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connection of a URL, or gives null when the URL is malformed or cannot be opened.
 */
public class HttpUtil {

	public static HttpURLConnection openConnection(String url) {
		try {
			return (HttpURLConnection) new URL(url).openConnection();
		} catch (Exception e) {
			return null;
		}
	}
}
