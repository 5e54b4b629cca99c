/*
 * Holds the fixed settings of a tree: the node selection and node split strategies and the minimum
 * and maximum child counts. The constructor checks them, and they cannot change afterwards.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public final class TreeConfig {

    private final NodeSplitter splitter;

    private final NodeSelector selector;
    private final int maxChildren;

    private final int minChildren;

    public TreeConfig(int min, int max, NodeSelector selector, NodeSplitter splitter) {
        // Requires non-null strategies, max of at least 3 and 1 ≤ min < max: (2, 4) passes, but
        // (4, 4) and (1, 2) throw.
        if (splitter == null || selector == null || max <= 2 || min < 1 || min >= max) {
            throw new IllegalArgumentException();
        }
        this.selector = selector;
        this.minChildren = min;
        this.maxChildren = max;
        this.splitter = splitter;
    }

    public int getMaxChildren() {
        return this.maxChildren;
    }

    public int getMinChildren() {
        return this.minChildren;
    }

    public NodeSplitter getSplitter() {
        return this.splitter;
    }

    public NodeSelector getSelector() {
        return this.selector;
    }
}
