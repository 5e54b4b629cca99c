/*
 * Sends bus-line requests and turns the replies into result objects. It handles two flows: a line
 * search by city and name, and a detail lookup by uid. Each flow builds a query URL that asks for
 * JSONP output and fetches it with SearchApi.fetch. It then decodes the bytes with the response's
 * charset, strips the callback wrapper with SearchApi.stripCallback and parses the JSON. A reply
 * is used only when info.error is 0. A null at any step becomes a null result. A missing JSON key
 * makes org.json throw JSONException, which reaches the caller.
 */
package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.streetviewsdk.HttpResponse;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类用于实现发送公交线路搜索请求和解析返回的数据
 */
class BusSearchRequest {
    
    /**
     * Returns null if the URL cannot be built or the fetch yields no response; otherwise the
     * parsed details, or null if parsing finds an error code.
     */
    public BusInfoDetails searchBusInfo(String uid) throws Exception {
        String strUrl = buildBusInfoUrl(uid);
        if (strUrl == null) {
            return null;
        }

        HttpResponse resp = SearchApi.fetch(strUrl);
        if (resp == null) {
            return null;
        } else {
            return parseBusInfoResponse(resp);
        }
    }
 
    /**
     *  解析公交路线信息的回包
     */
    private BusInfoDetails parseBusInfoResponse(HttpResponse netResponse)
            throws Exception {
        if (netResponse == null) {
            return null;
        }

        byte[] bytInflate = netResponse.data;
        if (bytInflate == null) {
            return null;
        }

        String strResponse = null;
        try {
            // The bytes are decoded with the charset the response reports; an unknown charset name
            // makes the method return null instead of throwing.
            strResponse = new String(bytInflate, netResponse.charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // The reply is requested as JSONP, so the callback wrapper must be removed before the text
        // can be read as a JSON object.
        strResponse = SearchApi.stripCallback(strResponse);
        if (strResponse == null) {
            return null;
        }

        JSONObject jsonObjResponse = new JSONObject(strResponse);

        JSONObject jsonObjInfo = jsonObjResponse.getJSONObject("info");
        if (jsonObjInfo == null) {
            return null;
        }

        //判断返回包的正确性
        int iReultErrorCode = jsonObjInfo.getInt("error");
        // Any nonzero error code discards the whole reply, even if a detail section is present.
        if (iReultErrorCode != 0) {
            return null;
        }

        JSONObject jsonObjDetail = jsonObjResponse.getJSONObject("detail");
        if (jsonObjDetail == null) {
            return null;
        }

        JSONObject jsonObjPoi = jsonObjDetail.getJSONObject("poi");
        return parseBusInfo(jsonObjPoi);
    }

    private BusInfoDetails parseBusInfo(JSONObject jsonObjPoi)
        throws JSONException {
        
        if (jsonObjPoi == null) {
            return null;
        }

        BusInfoDetails busInfo = new BusInfoDetails();
        // Every scalar field is read with a getter that throws when its key is absent, so a reply
        // missing any of these keys fails as a whole rather than giving a partly filled object.
        busInfo.dist = (float) jsonObjPoi.getDouble("dist");
        busInfo.endtime = jsonObjPoi.getString("etime");
        busInfo.from = jsonObjPoi.getString("from");
        busInfo.name = jsonObjPoi.getString("name");
        busInfo.price = jsonObjPoi.getString("price");
        busInfo.reverse = jsonObjPoi.getString("reverse");
        busInfo.starttime = jsonObjPoi.getString("stime");
        busInfo.to = jsonObjPoi.getString("to");
        busInfo.uid = jsonObjPoi.getString("uid");

        JSONArray jsonArrStations = jsonObjPoi.getJSONArray("stations");
        if (jsonArrStations != null) {

            // Stations are kept in reply order; busstations is created only when the first station
            // is added, so an empty array leaves it null.
            int istationLength = jsonArrStations.length();

            JSONObject jsonOjbStation = null;
            
            double station_pointx = 0, station_pointy = 0;

            BusStation busStation = null;

            for (int i = 0; i < istationLength; i++) {
                jsonOjbStation = jsonArrStations.getJSONObject(i);
                if (jsonOjbStation != null) {
                    busStation = new BusStation();

                    busStation.uid = jsonOjbStation.getString("uid");
                    busStation.name = jsonOjbStation.getString("name");
                    busStation.poitype = jsonOjbStation.getInt("poitype");

                    station_pointx = jsonOjbStation.getDouble("pointx");
                    station_pointy = jsonOjbStation.getDouble("pointy");

                    // Coordinates are scaled by 1E6 and truncated to int, with pointy passed first
                    // and pointx second; for example pointy 43.88 gives 43880000.
                    busStation.point = new GeoPoint((int) (station_pointy * 1E6),
                            (int) (station_pointx * 1E6));

                    if (busInfo.busstations == null) {

                        busInfo.busstations = new ArrayList<BusStation>();
                    }

                    busInfo.busstations.add(busStation);
                }
            }
        }

        // The point string holds "x,y" pairs separated by ';'. A malformed pair is skipped instead
        // of failing the parse, so "1.5,2.5;bad;3.5,4.5" yields two points.
        String strPoints = jsonObjPoi.getString("points");
        if (strPoints == null)
            return busInfo;
        strPoints = strPoints.trim();
        if (strPoints.equals(""))
            return busInfo;

        String[] strLatLngs = strPoints.split(";");
        if (strLatLngs == null)
            return busInfo;

        int iLatLngLen = strLatLngs.length;
        if (iLatLngLen <= 0)
            return busInfo;

        //解析点串：点之间以分号分隔，每个点为以逗号分隔的pointx,pointy
        String strLatlng = null;
        String[] strSplitLatLngs = null;

        double route_pointx = 0, route_pointy = 0;
        GeoPoint geoRoute = null;

        for (int i = 0; i < iLatLngLen; i++) {
            strLatlng = strLatLngs[i];
            if (strLatlng == null) {
                continue;
            }

            strSplitLatLngs = strLatlng.split(",");
            // A piece that does not split into exactly two parts is ignored, such as a single
            // value or "1,2,3".
            if (strSplitLatLngs == null || strSplitLatLngs.length != 2) {
                continue;
            }

            try {
                route_pointx=Double.parseDouble(strSplitLatLngs[0]);
                route_pointy=Double.parseDouble(strSplitLatLngs[1]);
            } catch (Exception ex) {
                continue;
            }

            // points is created only when the first valid pair is found, so a string with no valid
            // pair leaves it null.
            if(busInfo.points==null)
                busInfo.points = new ArrayList<GeoPoint>();

            // Same ordering and scaling as the stations: y times 1E6 first, then x times 1E6, both
            // truncated toward zero.
            geoRoute = new GeoPoint((int) (route_pointy * 1E6),
                     (int) (route_pointx * 1E6));
            busInfo.points.add(geoRoute);
        }

        return busInfo;
    }
    
   /*
    * 构建公交路线详情的请求url
    */
    private String buildBusInfoUrl(String uid) {
        // The uid goes into the query as given. qt=dt selects the detail query, and output=jsonp
        // with a cb name produces the wrapped reply that stripCallback later removes.
        String strUrl="https://api.map.qq.com/?uid="+ uid + "&tp=3" + "&qt=dt"
                + "&output=jsonp" + "&fr=" + "Android_SDK" + "&cb=" + "Android_SDK" ;
        return strUrl;
    }

    /**
     * Same fetch flow as searchBusInfo, with the page number and page size passed through to the
     * URL.
     */
    public BusResults searchBus(String city,String busname,int pagenum, int pagecapacity) throws Exception {
        String strUrl = buildBusUrl(city,busname,pagenum, pagecapacity);
        if (strUrl == null) {
            return null;
        }

        HttpResponse resp = SearchApi.fetch(strUrl);
        if (resp == null) {
            return null;
        } else {
            return parseBusResponse(resp);
        }
    }
    
    /**
     *  解析公交路线列表的回包
     */
    private BusResults parseBusResponse(HttpResponse netResponse) throws JSONException {
        if (netResponse == null) {
            return null;
        }

        byte[] bytInflate = netResponse.data;
        if (bytInflate == null) {
            return null;
        }

        String strResponse = null;
        try {
            strResponse = new String(bytInflate, netResponse.charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        strResponse = SearchApi.stripCallback(strResponse);
        if (strResponse == null) {
            return null;
        }

        JSONObject jsonObjResponse = new JSONObject(strResponse);

        JSONObject jsonObjInfo = jsonObjResponse.getJSONObject("info");
        if (jsonObjInfo == null) {
            return null;
        }

        //判断返回包的正确性
        int iReultErrorCode = jsonObjInfo.getInt("error");
        if (iReultErrorCode != 0) {
            return null;
        }

        JSONObject jsonDetailObj = jsonObjResponse.getJSONObject("detail");

        // parseBusResults returns null when the pois array is empty, so a successful reply with no
        // matching lines still gives a null result.
        BusResults busResult = parseBusResults(jsonDetailObj);

        if (busResult == null) {
            return null;
        }

        // totalNum comes from the server's info.total, not from the list size, so it can exceed
        // the number of items on this page.
        busResult.totalNum = jsonObjInfo.getInt("total");

        // The city name is read from detail.city.cname; this object is required, and its absence
        // throws.
        JSONObject jsonObjCity = jsonDetailObj.getJSONObject("city");
        busResult.cityname = jsonObjCity.getString("cname");

        return busResult;
    }

    private BusResults parseBusResults(JSONObject jsonObjDetail)
        throws JSONException {
        if (jsonObjDetail == null) {
            return null;
        }

        JSONArray jsonArrPois = jsonObjDetail.getJSONArray("pois");
        if (jsonArrPois == null) {
            return null;
        }

        int iLength = jsonArrPois.length();
        if (iLength <= 0) {
            return null;
        }

        BusResults busResult = new BusResults();

        JSONObject jsonObjBusItem = null;
        BusItem busItem = null;
        for (int i = 0; i < iLength; i++) {
            jsonObjBusItem = jsonArrPois.getJSONObject(i);
            busItem = parseBusItem(jsonObjBusItem);
            if (busItem != null) {
                // busItemList is created only when the first item is added, in reply order.
                if (busResult.busItemList == null) {
                    busResult.busItemList = new ArrayList<BusItem>();
                }

                busResult.busItemList.add(busItem);
            }
        }

        return busResult;
    }

    private BusItem parseBusItem(JSONObject jsonObjBusItem)
        throws JSONException {
        if (jsonObjBusItem == null) {
            return null;
        }

        BusItem busItem = new BusItem();

        busItem.uid = jsonObjBusItem.getString("uid");
        busItem.name = jsonObjBusItem.getString("name");
        busItem.from = jsonObjBusItem.getString("from");
        busItem.to = jsonObjBusItem.getString("to");
        busItem.addr = jsonObjBusItem.getString("addr");
        busItem.stationnum = jsonObjBusItem.getInt("snum");
        busItem.poitype = jsonObjBusItem.getInt("poitype");

        double pointx, pointy;
        pointx = jsonObjBusItem.getDouble("pointx");
        pointy = jsonObjBusItem.getDouble("pointy");
        // Like the station points, pointy becomes the first GeoPoint argument and pointx the
        // second, each multiplied by 1E6 and truncated.
        busItem.point = new GeoPoint((int) (pointy * 1E6), (int) (pointx * 1E6));

        return busItem;
    }

    /*
     * 构建公交路线搜索的请求url
     */
    private String buildBusUrl(String strCity,String strBusName,int iPageNum,int iPageCapacity) {
        // A null city yields no URL, which makes searchBus return null.
        if(strCity==null)
            return null;
        // City and line name are URL-encoded; pn and rn carry the page number and page size from
        // BusSearch.
        strCity=SearchApi.urlEncode(strCity);
        strBusName=SearchApi.urlEncode(strBusName);
        String strUrl="https://api.map.qq.com/?c=" + strCity
                + "&l=" + "11" + "&wd=" + strBusName
                + "&tp=0" + "&pn=" + iPageNum + "&rn="+iPageCapacity
                + "&qt=busls"
                + "&output=jsonp" + "&fr=" + "Android_SDK" + "&cb=" + "Android_SDK";
        return strUrl;
    }

}
