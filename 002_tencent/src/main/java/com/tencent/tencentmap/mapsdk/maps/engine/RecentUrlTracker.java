/*
 * Tracks tags in two bounded lists, so a URL counts as recently seen only once it has been
 * recorded twice. recordTag puts a new tag in firstSeenTags and moves it to recentTags on its
 * second record. On later records it moves the tag to the end of recentTags. isFetchable returns
 * false for blank input and for tags in recentTags. Both methods synchronize on the instance.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import java.util.ArrayList;
import java.util.List;

public class RecentUrlTracker {

    private List<String> firstSeenTags = null;
    private List<String> recentTags = null;
    private final int maxSize = 300;

    public RecentUrlTracker() {
        firstSeenTags = new ArrayList<String>();
        recentTags = new ArrayList<String>();
    }

    public synchronized boolean isFetchable(String strUrl) {
        if (strUrl == null || strUrl.trim().length() == 0) {
            return false;
        }

        boolean boFetchable = true;
        if (recentTags.contains(strUrl)) {
            boFetchable = false;
        }

        return boFetchable;
    }

    /**
     * When the list holds 300 or more entries, the oldest is dropped, so the following add keeps
     * the list at 300 at most. A tag evicted from recentTags becomes fetchable again.
     */
    private void trimToLimit(List<String> listDelete) {
        if (listDelete == null) {
            return;
        }

        int iSize = listDelete.size();
        if (iSize < maxSize) {
            return;
        }
        listDelete.remove(0);
    }

    public synchronized void recordTag(String strTag) {
        if (strTag == null || strTag.trim().length() == 0) {
            return;
        }

        if (recentTags.contains(strTag)) {
            recentTags.remove(strTag);
            recentTags.add(strTag);
            return;
        }

        if (firstSeenTags.contains(strTag)) {
            trimToLimit(recentTags);
            recentTags.add(strTag);
            firstSeenTags.remove(strTag);
            return;
        }

        trimToLimit(firstSeenTags);
        firstSeenTags.add(strTag);
    }

}
