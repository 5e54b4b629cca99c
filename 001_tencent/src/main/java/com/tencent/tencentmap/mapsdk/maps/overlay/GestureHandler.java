package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The markers of a map as one collection, handed out by the marker proxy.
 */
public class GestureHandler {
    /**
     * Told of what happens to the collection.
     */
    public interface Callback {
    }

    private final Callback callback;

    public GestureHandler(Callback callback) {
        this.callback = callback;
    }
}
