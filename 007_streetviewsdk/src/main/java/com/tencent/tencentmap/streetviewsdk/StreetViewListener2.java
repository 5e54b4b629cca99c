/*
 * Callbacks for street load completion, parser and network failures, and overlay loading.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;

public interface StreetViewListener2 {
    void onStreetLoaded();
    boolean onParserException();
    boolean onNetException();
    void onLoadOverlay(OverlayManager overlayManager);

}
