package com.tencent.tencentmap.streetviewsdk;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag. Switched off by setting enabled
 * to false.
 */
public class Logger {
	private static final String TAG = "StreetView";
	public static boolean enabled = true;

	public static void log(String message) {
		debug(message);
	}

	public static void debug(String message) {
		if (enabled) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void info(String message) {
		if (enabled) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void warn(String message) {
		if (enabled) {
			Log.w(TAG, String.valueOf(message));
		}
	}

	public static void logError(String message) {
		if (enabled) {
			Log.e(TAG, String.valueOf(message));
		}
	}
}
