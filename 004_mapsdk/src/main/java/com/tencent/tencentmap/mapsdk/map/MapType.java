package com.tencent.tencentmap.mapsdk.map;

/**
 * The kind of tiles a layer shows. GOOGLE and TENCENT_SATELLITE tiles come one image per request;
 * the others come bundled.
 */
enum MapType {
	NONE, GOOGLE, TENCENT_SATELLITE
}
