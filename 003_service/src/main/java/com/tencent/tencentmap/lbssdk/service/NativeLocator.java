/*
 * Loads a native library when the class is initialised and declares three native entry points.
 */
package com.tencent.tencentmap.lbssdk.service;

public class NativeLocator {
    public static native int v(String p);
    public static native int o(byte p[]);
    public static native int g();

    static {
        System.loadLibrary("tencent_loc");
    }
}
