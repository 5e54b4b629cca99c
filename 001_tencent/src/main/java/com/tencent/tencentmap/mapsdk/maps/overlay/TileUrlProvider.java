/*
 * Builds tile request URLs: zoom is lowered by one and the row is flipped within 2^z rows, so xx
 * 3, yy 1, zz 3 becomes x=3&y=2&z=2&scale=2 under baseUrl. One lazily created instance is shared.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class TileUrlProvider implements UrlProvider {
	
	private static TileUrlProvider instance ;

	public static TileUrlProvider getInstance(){
		if (instance == null){
			synchronized (TileUrlProvider.class){
				if (instance == null){
					instance = new TileUrlProvider();
				}
			}
		}
		return instance;
	}

	private final String baseUrl = "http://tiles.example/worldtiles";


	public String buildUrl(int x, int y, int zoom) {
		return baseUrl + "/x=" + x + "&y=" + y + "&z=" + zoom + "&scale=" + 2;
	}

    @Override
    public String getTileUrl(int xx, int yy, int zz) {

		int x = xx;
        int y = yy;
        int z = zz;

        // transform
		z--;

        y = ((int) Math.pow(2, z) - 1) - y;

        return buildUrl(x, y, z);
    }
}
