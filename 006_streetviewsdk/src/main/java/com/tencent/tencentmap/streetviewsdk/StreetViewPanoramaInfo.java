/*
 * Immutable record of a panorama's id and position, as returned by getCurrentStreetViewInfo.
 */
package com.tencent.tencentmap.streetviewsdk;

public class StreetViewPanoramaInfo {
	public final String panoId;
	public final double longitude;
	public final double latitude;

	public StreetViewPanoramaInfo(String panoId, double longitude, double latitude){
		this.panoId = panoId;
		this.longitude = longitude;
		this.latitude = latitude;
	}

}
