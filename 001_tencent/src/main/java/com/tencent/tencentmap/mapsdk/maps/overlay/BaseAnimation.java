package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * A task that runs over several frames: update() works out each frame's values.
 */
public abstract class BaseAnimation extends MainThreadTask {
    public BaseAnimation(int type, double[] params) {
        super(type, params);
    }

    @Override
    protected abstract boolean update();
}
