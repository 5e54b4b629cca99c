package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The map's log. Errors are always written; the rest only while logEnabled, which the app's
 * config turns on and which also lets the debug traffic server be used.
 */
public final class MapLog {
    private static final String TAG = "MapSDK";
    public static volatile boolean logEnabled = false;

    private MapLog() {
    }

    public static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void debug(String message) {
        log(message);
    }

    public static void info(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
