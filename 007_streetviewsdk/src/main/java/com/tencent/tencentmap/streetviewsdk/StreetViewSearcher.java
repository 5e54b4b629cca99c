/*
 * Looks up the street view near a Poi2 through an HTTP GET and reports one StreetViewPoi to a
 * SearchListener. It is one shared HttpCallback, so each search replaces the stored listener and
 * raises the request id. Only the latest search's response reaches onResponse.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Point;

import org.json.JSONObject;

public class StreetViewSearcher extends HttpCallback {
    private static StreetViewSearcher instance;
    private SearchListener listener;

    public static StreetViewSearcher getInstance() {
        if (instance == null) {
            instance = new StreetViewSearcher();
        }
        return instance;
    }

    private StreetViewSearcher() {}

    public void search(Context context, Poi2 poi, SearchListener listener) {
        this.listener = listener;

        String url = "http://sv.map-service.example/xf?output=json&cb=QQMapLoader.StreetXF";
        Point point = CoordinateConverter.toScreenPoint(poi.location);
        url += "&x=" + point.x;
        url += "&y=" + point.y;
        // A radius of 1 is sent as 100; any other value, such as 50, is sent unchanged.
        url += "&r=" + (poi.detail.radius == 1 ? 100 : poi.detail.radius);

        super.load(context, url, "QQ Map Mobile", true);
    }

    public interface SearchListener {

        void onStreetViewSearchResult(int error, StreetViewPoi result);
    }

    @Override
    public void onResponse(boolean resultOK, byte[] responseData, String contentCharset) {
        // Error codes are 0 for success, 1 for request failure (including no network, reported by
        // dispatch) and 2 for a decoding or JSON failure. The result is never null, and fields set
        // before a parse error stay filled.
        int error = 0;
        StreetViewPoi result = new StreetViewPoi();
        if (!resultOK) {
            error = 1;
        } else {
            try {
                String s = new String(responseData, contentCharset);
                JSONObject jo = new JSONObject(s);
                JSONObject detail = jo.getJSONObject("detail");
                result.svid = detail.getString("svid");
                double mx = detail.getDouble("x");
                double my = detail.getDouble("y");
                result.location = CoordinateConverter.toGeoPoint((int)mx, (int)my);
                result.roadName = detail.getString("road_name");
            } catch (Exception e) {
                error = 2;
            }
        }
        if (listener != null) {
            listener.onStreetViewSearchResult(error, result);
        }
    }
}
