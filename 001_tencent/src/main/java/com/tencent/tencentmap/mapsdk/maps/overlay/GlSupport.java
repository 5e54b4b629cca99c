package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.view.View;

/**
 * Whether the device can draw the map with OpenGL ES: version 2 when es2 is asked, else 1.
 */
public final class GlSupport {
    private GlSupport() {
    }

    public static boolean isSupported(View view, boolean es2) {
        return DeviceInfo.getGlEsVersion(view.getContext()) >= (es2 ? 2 : 1);
    }
}
