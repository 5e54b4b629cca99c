/*
 * A tree node that holds entries directly, with its bounding rectangle computed once from them at
 * construction. query skips the whole node when its bounds fail the condition; otherwise it passes
 * each matching entry to the subscriber. removeEntry returns replacement nodes built from the
 * remaining entries instead of changing this node's fields.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TreeNode<T, S extends Bounds> implements Node<T, S> {
    private final List<TreeEntry<T, S>> entries;
    private final RectBounds bounds;
    private final TreeConfig context;

    /**
     * Keeps the given list itself, and bounds are not recomputed if that list changes later.
     */
    TreeNode(List<TreeEntry<T, S>> entries, TreeConfig context) {
        this.entries = entries;
        this.context = context;
        bounds = TreeUtils.computeBounds(entries);
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    List<TreeEntry<T, S>> getEntries() {
        return entries;
    }

    @Override
    public void query(Condition<? super Bounds, Boolean> condition,
                      Subscriber<? super TreeEntry<T, S>> subscriber) {
        if (!condition.test(getBounds().getRect())) {
            return;
        }
        for (TreeEntry<T, S> entry : entries) {
            // Checked before each entry, so a cancelled subscriber stops the scan early.
            if (subscriber.isCancelled()) {
                return;
            }
            if (condition.test(entry.getBounds())) {
                subscriber.accept(entry);
            }
        }
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public List<Node<T, S>> removeEntry(TreeEntry<? extends T, ? extends S> entry) {
        List<TreeEntry<T, S>> entries = TreeUtils.removeEntry(this.entries, entry);
        // Example: with max children 4, four or fewer remaining entries form one node, and more
        // are handed to the splitter and become two nodes.
        if (entries.size() <= context.getMaxChildren()) {
            return Collections.<Node<T, S>>singletonList(new TreeNode<T, S>(entries, context));
        }
        SplitPair<TreeEntry<T, S>> pair = context.getSplitter().split(entries, context.getMinChildren());
        return splitNodes(pair);
    }


    /**
     * split first and second to new TreeNode
     *
     * @param pair 2 groups eg. first and second
     * @return two nodes that inherit pair
     */
    private List<Node<T, S>> splitNodes(SplitPair<TreeEntry<T, S>> pair) {
        List<Node<T, S>> list = new ArrayList<>();
        list.add(new TreeNode<>(pair.first().getEntries(), context));
        list.add(new TreeNode<>(pair.second().getEntries(), context));
        return list;
    }
}
