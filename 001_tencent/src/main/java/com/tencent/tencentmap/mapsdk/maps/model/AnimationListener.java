/*
 * Listener told when a marker's animation starts and when it ends.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public interface AnimationListener {
    void onAnimationStart();

    void onAnimationEnd();
}
