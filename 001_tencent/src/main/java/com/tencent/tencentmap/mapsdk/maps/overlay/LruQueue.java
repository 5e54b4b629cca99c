package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.LinkedList;

/**
 * Items in the order they were added; the oldest leaves first.
 */
public class LruQueue<T> {
    private final LinkedList<T> items = new LinkedList<T>();

    public LruQueue(int capacity) {
    }

    public void add(T item) {
        items.addLast(item);
    }

    public T removeOldest() {
        return items.pollFirst();
    }

    public void clear() {
        items.clear();
    }
}
