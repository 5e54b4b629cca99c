/*
 * Sends all library log text to android.util.Log under the one tag "StreetView"; log and debug
 * both write at debug level. String.valueOf turns a null message into "null" before Log sees it.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag.
 */
public class Logger {
	private static final String TAG = "StreetView";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void info(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void warn(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void logError(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
