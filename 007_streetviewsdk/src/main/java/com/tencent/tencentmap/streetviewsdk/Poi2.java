package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * A place to search near: its location and the search's range.
 */
public class Poi2 {
	public GeoPoint point;
	public SearchInfo searchInfo = new SearchInfo();

	public static class SearchInfo {
		/** The search radius. */
		public int range;
	}
}
