/*
 * A singleton that looks up the nearest street-view point around a location. A search turns the
 * position into offset projected meters, builds a query URL and sends it through StreetRequest.
 * onResponse parses the detail object, converts x and y back to a GeoPoint and reports an error
 * code with the result.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import org.json.JSONObject;

public final class StreetSearcher extends StreetRequest {
    private static StreetSearcher instance;
    /**
     * Each search replaces this listener, so a response goes to the most recent listener.
     */
    private OnSearchResultListener listener;

    public interface OnSearchResultListener {
        void onStreetViewSearchResult(int i, StreetSearchResult streetSearchResult);
    }

    public static StreetSearcher getInstance() {
        if (instance == null) {
            instance = new StreetSearcher();
        }
        return instance;
    }

    private StreetSearcher() {
    }

    public final void searchByLatLng(Context context, double lng, double lat, int radius, OnSearchResultListener l) {
        // Longitude comes before latitude here. The offsets subtracted here are added back in
        // onResponse.
        searchByTile(context, ProjectionUtil.lngToMeters(lng) - 20037508, ProjectionUtil.latToMeters(lat) - 30240971, radius, l);
    }

    public final void searchByTile(Context context, int tileX, int tileY, int radius, OnSearchResultListener l) {
        this.listener = l;
        String url = "http://panorama.example/xf?output=json&cb=QQMapLoader.StreetXF";
        String url2 = url + "&x=" + tileX;
        // For example, tile 100, 200 with radius 50 appends &x=100&y=200&r=50 to the base query.
        request(context, (url2 + "&y=" + tileY) + "&r=" + radius, "QQ Map Mobile", true);
    }

    @Override
    public final void onResponse(boolean succ, byte[] raw, String charset) {
        // Codes: 0 is success and 1 means the request failed. 2 means the body or its detail
        // object could not be parsed, and 3 means detail was found but a field was missing or
        // unreadable. The result is passed in every case, filled up to the point of failure.
        int errorCode = 0;
        StreetSearchResult result = new StreetSearchResult();
        boolean jsonValid = false;
        if (!succ) {
            errorCode = 1;
        } else {
            try {
                JSONObject jsonData = new JSONObject(new String(raw, charset)).getJSONObject("detail");
                jsonValid = true;
                result.svid = jsonData.getString("svid");
                int rawTileX = (int) jsonData.getDouble("x");
                int rawTileY = (int) jsonData.getDouble("y");
                result.location = new GeoPoint((int) (ProjectionUtil.metersToLat(rawTileY + 30240971) * 1000000.0d), (int) (ProjectionUtil.metersToLng(rawTileX + 20037508) * 1000000.0d));
                result.roadName = jsonData.getString("road_name");
            } catch (Exception e) {
                if (jsonValid) {
                    errorCode = 3;
                } else {
                    errorCode = 2;
                }
            }
        }
        if (this.listener != null) {
            this.listener.onStreetViewSearchResult(errorCode, result);
        }
    }
}
