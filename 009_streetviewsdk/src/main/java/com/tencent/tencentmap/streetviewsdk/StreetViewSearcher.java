/*
 * Looks up the street view point nearest a position through a JSON HTTP query and passes the
 * parsed StreetViewInfo to a SearchCallback. Geographic coordinates are first projected to pixel
 * coordinates, then built into the query with a radius and sent by the inherited request with
 * retries. onResult turns the response into a result code and fills in the id, location and road
 * name.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

import org.json.JSONObject;

public class StreetViewSearcher extends StreetViewRequester {

	public interface SearchCallback {
		/**
		 * 返回查找的街景点信息
		 * @param resultCode
		 * @param streetViewInfo
		 */
		void onStreetViewSearchResult(int resultCode,
				StreetViewInfo streetViewInfo);
	}

	/**
	 * Single shared instance created on first getInstance call, so every search shares one
	 * callback field and one current request id.
	 */
	private static StreetViewSearcher instance;

	public static StreetViewSearcher getInstance() {
		if (StreetViewSearcher.instance == null) {
			StreetViewSearcher.instance = new StreetViewSearcher();
		}
		return StreetViewSearcher.instance;
	}

	private SearchCallback callback;

	private StreetViewSearcher() {
	}

	/**
	 * 查找给定经纬度周围的街景点
	 * @param context
	 * @param longitude
	 * @param latitude
	 * @param radius 搜索半径
	 * @param callback
	 */
	public void searchAt(Context context, final double longitude,
			final double latitude, final int radius, 
			SearchCallback callback) {
		// Longitude and latitude go through the projection to meters and then to integer pixel
		// coordinates used by the query.
		final int x_tile = ProjectionUtil
				.unshiftX(ProjectionUtil.lngToMeters(longitude));
		final int y_tile = ProjectionUtil
				.unshiftY(ProjectionUtil.latToMeters(latitude));

		this.searchByPixel(context, x_tile, y_tile, radius, callback);
	}

	public void searchByPixel(Context context, int x, int y,
			int radius, SearchCallback callback) {
		// A later search replaces the callback, so every result reaches the latest caller.
		this.callback = callback;

		final StringBuilder url = new StringBuilder();
		url.append("http://").append("streetview.example/xf")
				.append("?output=json").append("&cb=QQMapLoader.StreetXF");
		url.append("&x=").append(x);
		url.append("&y=").append(y);
		url.append("&r=").append(radius);
		// Sent as a GET with retries enabled, the fixed string passed as userAgent.
		this.startRequest(context, url.toString(), 
					"QQ Map Mobile", true);
	}

	@Override
	public void onResult(boolean success, byte[] rawData, String url) {

		// Result codes: 0 success, 1 request failed, 2 failure before the "detail" object was read
		// (decoding, JSON parsing or missing "detail"), and 3 failure while reading its fields.
		int resultCode = 0;
		// The callback always gets a non-null StreetViewInfo; fields not reached stay null, and
		// title is never set here.
		StreetViewInfo streetViewInfo = new StreetViewInfo();
		boolean jsonSuccess = false;

		if (!success) {
			resultCode = 1;
		} else {

			try {
				// The bytes are decoded using the url argument as the charset name; FetchTask
				// fills it from the response's charset field.
				String jsonText = new String(rawData,url);
				JSONObject jsonInfo = new JSONObject(jsonText);
				JSONObject detailInfo = jsonInfo.getJSONObject("detail");
				jsonSuccess = true;
				streetViewInfo.svid = detailInfo.getString("svid");

				// Coordinates are parsed as doubles and truncated to int before being projected
				// back to a GeoPoint.
				int pixX = (int) detailInfo.getDouble("x");
				int pixY = (int) detailInfo.getDouble("y");

				streetViewInfo.location = ProjectionUtil.pixelToGeoPoint(pixX,
						pixY);
				streetViewInfo.roadName = detailInfo.getString("road_name");
			} catch (Exception e) {
				if (jsonSuccess) {
					resultCode = 3;
				} else {
					resultCode = 2;
				}
			}
		}

		if (callback != null) {
			callback.onStreetViewSearchResult(resultCode, streetViewInfo);
		}
	}

}
