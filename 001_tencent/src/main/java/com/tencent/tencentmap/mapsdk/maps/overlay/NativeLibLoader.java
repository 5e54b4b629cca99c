package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads a native library once: from the library path, else from the app's native folder.
 */
public final class NativeLibLoader {
    private static final Set<String> loaded = new HashSet<String>();

    private NativeLibLoader() {
    }

    /**
     * True when the library is loaded.
     */
    public static synchronized boolean loadLibrary(Context context, String name) {
        if (loaded.contains(name)) {
            return true;
        }
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            try {
                System.load(context.getApplicationInfo().nativeLibraryDir + "/lib" + name + ".so");
            } catch (UnsatisfiedLinkError e2) {
                MapLog.e("cannot load " + name + ": " + e2.getMessage());
                return false;
            }
        }
        loaded.add(name);
        return true;
    }
}
