package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.List;

public class RecentUrlCache
{
  private List<String> olderTags = new ArrayList();
  private List<String> recentTags = new ArrayList();

  private final int maxSize = 300;

  /**
   * A URL stops being new only once it reaches the recent list, which takes two markUsed calls.
   * Blank input is never new.
   */
  public synchronized boolean isNewUrl(String strUrl)
  {
    if ((strUrl == null) || (strUrl.trim().length() == 0))
      return false;
    if (this.recentTags.contains(strUrl)) {
      return false;
    }
    return true;
  }

  // Drops the oldest entry once the list has grown past 300 entries.
  private void trimToLimit(List<String> listDelete)
  {
    if (listDelete == null) {
      return;
    }
    int iSize = listDelete.size();
    if (iSize <= 300)
      return;
    // One removal per call before each add keeps every list to at most 301 entries.
    listDelete.remove(0);
  }

  // A tag seen a second time moves from the older list to the recent list.
  public synchronized void markUsed(String strTag)
  {
    if ((strTag == null) || (strTag.trim().length() == 0))
      return;
    if (this.recentTags.contains(strTag)) {
      this.recentTags.remove(strTag);
      this.recentTags.add(strTag);
    }
    else if (this.olderTags.contains(strTag)) {
      trimToLimit(this.recentTags);
      this.recentTags.add(strTag);
      this.olderTags.remove(strTag);
    }
    else {
      trimToLimit(this.olderTags);
      this.olderTags.add(strTag);
    }
  }
}
