package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayDeque;

/**
 * Keeps up to capacity spare objects for reuse.
 */
public class ObjectPool {
    private final int capacity;
    private final ArrayDeque<Object> spare = new ArrayDeque<Object>();

    public ObjectPool(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void clear() {
        spare.clear();
    }
}
