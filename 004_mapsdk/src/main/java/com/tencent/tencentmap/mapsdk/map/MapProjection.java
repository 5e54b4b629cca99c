package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.tencent.tencentmap.mapsdk.map.Tiles.OffsetTileCoord;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the map stands, its centre and zoom level, and the Mercator sums that place points and
 * tiles on screen. World pixels count x east and y north from the south-west corner; a level has
 * 2^(level+1) tiles of 256 pixels across, and tile rows count from the bottom. The centre is shown
 * at the hot point, the middle of the view, about which zooming and pinching scale.
 */
class MapProjection implements Projection {
	/** Places points on screen at a given level. */
	final PixelConverter pixelConverter = new PixelConverter();
	private final MapView mapView;
	GeoPoint center;
	int currentLevel;

	MapProjection(MapView mapView, GeoPoint center, int level) {
		this.mapView = mapView;
		this.center = center;
		this.currentLevel = level;
	}

	class PixelConverter {
		/** The screen point of p at a zoom level when world pixel centerPx is shown at pivot. */
		Point toPixelPoint(GeoPoint p, PointF centerPx, Point pivot, int zoom, float scale) {
			PointF px = MapProjection.this.toPixelPoint(p, zoom);
			return new Point(Math.round(pivot.x + (px.x - centerPx.x) * scale),
					Math.round(pivot.y - (px.y - centerPx.y) * scale));
		}
	}

	Point getHotPoint() {
		return new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
	}

	GeoPoint getCenter() {
		return center;
	}

	/** The centre in world pixels of level 18, where overlays build their paths. */
	PointF getTranslate() {
		return toPixelPoint(center, 18);
	}

	private static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom + 1);
	}

	PointF toPixelPoint(GeoPoint p, int zoom) {
		double size = worldSize(zoom);
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		return new PointF((float) ((p.getLongitudeE6() / 1e6 + 180) / 360 * size),
				(float) ((0.5 + Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size));
	}

	@Override
	public Point toPixels(GeoPoint point, Point reuse) {
		Point px = pixelConverter.toPixelPoint(point, toPixelPoint(center, currentLevel), getHotPoint(),
				currentLevel, mapView.getScale());
		if (reuse == null) {
			return px;
		}
		reuse.set(px.x, px.y);
		return reuse;
	}

	@Override
	public GeoPoint fromPixels(int px, int py) {
		Point hot = getHotPoint();
		PointF c = toPixelPoint(center, currentLevel);
		double size = worldSize(currentLevel);
		double x = c.x + (px - hot.x) / mapView.getScale();
		double y = c.y - (py - hot.y) / mapView.getScale();
		double lat = Math.toDegrees(Math.atan(Math.sinh((y / size - 0.5) * 2 * Math.PI)));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((x / size * 360 - 180) * 1e6));
	}

	@Override
	public float metersToEquatorPixels(float distance) {
		return (float) (distance / 40075016.686 * worldSize(currentLevel) * mapView.getScale());
	}

	/**
	 * The tiles of a level that cover a w x h view scaled by scale, placed for that level with the
	 * centre at the hot point. A level other than the current one is drawn scaled up to it.
	 */
	ArrayList<OffsetTileCoord> getTilesInView(int zoom, int w, int h, float scale) {
		scale *= (float) Math.pow(2, currentLevel - zoom);
		Point hot = getHotPoint();
		PointF c = toPixelPoint(center, zoom);
		int n = 1 << (zoom + 1);
		int centerX = (int) Math.floor(c.x / 256);
		int centerY = (int) Math.floor(c.y / 256);
		float left = hot.x - c.x % 256;
		float top = hot.y - (256 - c.y % 256);
		int y0 = Math.max(0, (int) Math.floor((c.y - (h - hot.y) / scale) / 256));
		int y1 = Math.min(n - 1, (int) Math.floor((c.y + hot.y / scale) / 256));
		int x0 = (int) Math.floor((c.x - hot.x / scale) / 256);
		int x1 = (int) Math.floor((c.x + (w - hot.x) / scale) / 256);
		ArrayList<OffsetTileCoord> tiles = new ArrayList<OffsetTileCoord>();
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				OffsetTileCoord tile = new OffsetTileCoord(Math.floorMod(x, n), y, zoom);
				placeTile(tile, c, centerX, centerY, left, top, n);
				tile.screenX = left + (x - centerX) * 256;
				tiles.add(tile);
			}
		}
		return tiles;
	}

	List<OffsetTileCoord> getTilesForLevel(int zoom, int w, int h, float scale) {
		return getTilesInView(zoom, w, h, scale);
	}

	/**
	 * Places a tile from the screen position (left, top) of the centre's tile; across the date
	 * line it takes the shorter way round the world of totalTiles tiles.
	 */
	void placeTile(OffsetTileCoord tile, PointF centerPx, int centerX, int centerY, float left, float top, int totalTiles) {
		int dx = Math.floorMod(tile.x - centerX + totalTiles / 2, totalTiles) - totalTiles / 2;
		tile.screenX = left + dx * 256;
		tile.screenY = top - (tile.y - centerY) * 256;
	}
}
