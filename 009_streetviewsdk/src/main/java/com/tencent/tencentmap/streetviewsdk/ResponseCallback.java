package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hears one HttpLoader request: the body of a successful reply, or the failure.
 */
public interface ResponseCallback {
	void onResponse(int statusCode, InputStream is) throws IOException;

	void onError(String message, Exception e);
}
