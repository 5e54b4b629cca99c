package com.tencent.tencentmap.streetviewsdk;

/**
 * The panorama camera as the camera-change listener hears it: zoom level, tilt and bearing.
 */
public class StreetViewPanoramaCamera {
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
