/*
 * A single callback handed a bitmap together with an overlay.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

public interface SnapshotCallback {
    void onSnapshot(Bitmap bitmap, Overlay element);
}
