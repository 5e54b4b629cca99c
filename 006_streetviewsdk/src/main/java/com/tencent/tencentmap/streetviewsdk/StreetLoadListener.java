/*
 * Callbacks for street loading: network failure, parser failure, overlay loading and completion.
 */
package com.tencent.tencentmap.streetviewsdk;

public interface StreetLoadListener {
    boolean onNetException();

    void onLoadOverlay(OverlayManager overlayManager);

    boolean onParserException();

    void onStreetLoaded();
}
