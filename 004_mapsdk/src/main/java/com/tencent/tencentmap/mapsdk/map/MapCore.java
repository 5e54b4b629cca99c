package com.tencent.tencentmap.mapsdk.map;

/**
 * The map's state that overlays draw by: where it stands, and the gesture in progress.
 */
class MapCore {
	final MapProjection mapProjection;
	final GestureHandler gestureHandler;

	MapCore(MapProjection mapProjection, GestureHandler gestureHandler) {
		this.mapProjection = mapProjection;
		this.gestureHandler = gestureHandler;
	}
}
