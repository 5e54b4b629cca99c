package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The name a config file has in the config folder, where the engine looks for it: the same name.
 */
public final class NameUtil {
    private NameUtil() {
    }

    public static String encode(String name) {
        return name;
    }
}
