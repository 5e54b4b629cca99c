package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import com.tencent.map.lib.gl.JNI;

/**
 * What the process needs before a map engine starts: the engine's native library.
 */
public final class MapEnvironment {
    private static final MapEnvironment instance = new MapEnvironment();

    private MapEnvironment() {
    }

    public static MapEnvironment getInstance() {
        return instance;
    }

    public void init(Context context) {
        NativeLibLoader.loadLibrary(context, JNI.LIB_NAME);
    }
}
