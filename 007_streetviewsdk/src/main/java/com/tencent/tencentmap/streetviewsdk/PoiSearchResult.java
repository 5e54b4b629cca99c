/*
 * Result holder for a POI search: a success flag, an error message, a total count, and two Poi2
 * lists that start empty.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 街景POI搜索结果类。
 */
public class PoiSearchResult {
    public boolean success = false;
    public String errorMessage = "";
    public int totalCount;
    public List<Poi2> pois = new ArrayList<Poi2>();
    public List<Poi2> relatedPois = new ArrayList<Poi2>();
    private Hashtable<String, String> params = new Hashtable<String, String>();
}
