package com.tencent.tencentmap.streetviewsdk;

/**
 * Snapshot from getStreetStatus: camera yaw and pitch, position times 1e6, and the current
 * panorama id.
 */
public class StreetViewStatus {
	public float yawAngle;
	public float pitchAngle;
	public int latitudeE6;
	public int longitudeE6;
	public String svid;
	
	@Override
	public String toString() {
		return "StreetViewStatus [yawAngle=" + yawAngle + ", pitchAngle="
				+ pitchAngle + ", latitudeE6=" + latitudeE6 + ", longitudeE6="
				+ longitudeE6 + ", svid=" + svid + "]";
	}
	
	
}
