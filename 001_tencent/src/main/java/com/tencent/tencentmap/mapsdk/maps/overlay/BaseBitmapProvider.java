package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A bitmap provider that finds the engine's images under their names in the config folder.
 */
public abstract class BaseBitmapProvider implements BitmapProvider {
    protected String resolveFileName(String name) {
        return NameUtil.encode(name);
    }
}
