/*
 * Fades alpha in a straight line between two fixed values and passes each step to the updater
 * inherited from Animation2.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Fades a tile from one alpha to another.
 */
public class TileAnimation extends Animation2 {
    private final float fromAlpha;
    private final float toAlpha;

    public TileAnimation(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }

    @Override
    protected void apply(float fraction) {
        // For example, from 0.2 to 1.0 at fraction 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
        updater.onAlpha(fromAlpha + (toAlpha - fromAlpha) * fraction);
    }
}
