/*
 * Converts between geographic points, map pixels at the current level, level-20 units and screen
 * coordinates, reading level and centre from the shared MapState.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class Projection {
	private MapState mapState;
	/**
	 * World of 2^28 pixels for geoToPixel; its centre, 2^27, is longitude 0 and latitude 0.
	 */
	private double worldSize = 1 << 28;
	private double worldCenter = worldSize / 2;
	private double lonScale = worldSize / 360;
	private double latScale = worldSize / (2 * Math.PI);

	public Projection(OverlayMapView mapView) {
		this.mapState = mapView.getMapState();
	}

	public MapState getMapState(){
		return this.mapState;
	}
	
	public DoublePoint toScreen(DoublePoint pixelP) {
		DoublePoint centerPixel = mapState.getCenterPixel();
		double x = com.tencent.map.lib.gl.ScreenInfo.centerX + (pixelP.x - centerPixel.x);
		// Pixel y grows upward while screen y grows downward, hence the subtraction.
		double y = com.tencent.map.lib.gl.ScreenInfo.centerY - (pixelP.y - centerPixel.y);
		return new DoublePoint(x, y);
	}
	
	public DoublePoint toScaled(DoublePoint p) {
		double scale=getScale();
		DoublePoint p20 = new DoublePoint();
		p20.x = p.x/scale;
		p20.y = p.y/scale;
		return p20;
	}

	public double getScale(){
		return scaleForLevel(mapState.getScaleLevel());
	}
	/**
	 * 2^level relative to level 20: level 18 gives 0.25, level 20 gives 1.
	 */
	public double scaleForLevel(int scaleLevel) {
        double standard = 1 << 20;
		double current = 1 << scaleLevel;
		return current / standard;
	}
	public DoublePoint geoToPixel(GeoPoint p){
			double x = 0;
			double y = 0;

			if (null != p) {
				// Mercator y from latitude in millionths of a degree; clamping sin(lat) to ±0.9999
				// keeps the logarithm finite near the poles. A null point maps to (0, 0).
				double siny = Math.min(Math.max(Math.sin(p.getLatitudeE6()/1e6 * (Math.PI / 180)), -0.9999),0.9999);
				x = worldCenter + p.getLongitudeE6()/1e6 * lonScale;
				y = worldCenter + 0.5 * Math.log((1 + siny) / (1 - siny)) * latScale;
			}
			DoublePoint out = new DoublePoint(x,y);
		return out;
	}
}
