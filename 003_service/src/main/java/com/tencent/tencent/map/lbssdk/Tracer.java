package com.tencent.tencent.map.lbssdk;

import android.util.Log;

/** Debug trace of the location helpers' steps. */
public final class Tracer {
    public static void trace(String message) {
        Log.d("lbssdk", message);
    }
}
