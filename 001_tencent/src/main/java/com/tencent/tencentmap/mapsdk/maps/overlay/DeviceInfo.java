/*
 * Reads the screen density and the device's OpenGL ES major version from the Android system
 * services.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.app.ActivityManager;
import android.content.Context;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The major OpenGL ES version the device offers, 0 when unknown.
     */
    public static int getGlEsVersion(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getDeviceConfigurationInfo() == null) {
            return 0;
        }
        // The field packs the major version in the high 16 bits, e.g. 0x00030001 shifts to 3.
        return manager.getDeviceConfigurationInfo().reqGlEsVersion >> 16;
    }
}
