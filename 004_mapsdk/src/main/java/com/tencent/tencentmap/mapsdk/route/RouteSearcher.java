/*
 * Builds bus and cross-city driving route queries for the map service, fetches them, and turns the
 * JSON reply into a QRouteSearchResult. Each public search method checks its places and maps the
 * current busStrategy or driveStrategy onto condition parameters. It then URL-encodes the names,
 * appends converted integer coordinates and hands the URL to requestRoute. requestRoute fetches
 * through SearchApi and passes the bytes to parseRouteResult, which decompresses them, checks the
 * info block, fills optional taxi fares and dispatches on the reply type to parseBusRoute or
 * parseDriveRoute. The two strategy fields are read at each search, so they must be set before the
 * call.
 */
package com.tencent.tencentmap.mapsdk.route;

import android.graphics.Point;

import com.tencent.tencentmap.mapsdk.util.CoordinateCodec;
import com.tencent.tencentmap.streetviewsdk.CoordinateConverter;
import com.tencent.tencentmap.streetviewsdk.HttpResponse;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.search.SearchApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the two strategy fields; each search builds its URL from scratch and
 * returns a new result object.
 */
class RouteSearcher {
    /**
     * Base query for public transit; the bus search appends &c, &start, &dest and a cond/nosub
     * pair to it.
     */
    private final String busUrl = "https://api.map.qq.com/?qt=bus&s=2&fm=1";
    /**
     * Base query for driving; the drive search appends &start and &dest, each carrying its own
     * city name, and a &cond value.
     */
    private final String driveUrl = "https://api.map.qq.com/?qt=nav&s=2&fm=1";

    /**
     * Values of info.type in a reply: 15 selects bus parsing, 44 selects drive parsing, and 14 or
     * any other value leaves only the taxi data.
     */
    private final int routeType14 = 14;
    private final int routeType15 = 15;
    private final int routeType21 = 21;
    private final int routeType44 = 44;

    /**
     * Read by searchBusRoute; any value outside the four KQBUS_ROUTE_POLICY constants makes the
     * search return null without sending a request.
     */
    int busStrategy = 0;
    /**
     * Read by searchDriveBetweenCities; only the three KQDRIVING_ROUTE_POLICY constants produce a
     * request, and any other value makes the search return null.
     */
    int driveStrategy = 0;

    /**
     * Returns null without network access when an argument is missing, a city name is empty,
     * either place lacks a point (a name alone is not enough), or both places share name and E6
     * coordinates. Otherwise the result comes from requestRoute, and parse errors are thrown.
     */
    public QRouteSearchResult searchDriveBetweenCities(String startCityName, QPlaceInfo start, String endCityName, QPlaceInfo end) throws Exception {
        if (startCityName == null || endCityName == null || start == null || end == null) {
            return null;
        } else if (startCityName.length() == 0 || endCityName.length() == 0) {
            return null;
        } else if ((start.name == null && start.point == null) || (end.name == null && end.point == null)) {
            return null;
        } else if (start.point == null || end.point == null) {
            return null;
        } else if (start.name != null && end.name != null && start.name.equals(end.name) && start.point != null && end.point != null &&
                start.point.getLongitudeE6() == end.point.getLongitudeE6() && start.point.getLatitudeE6() == end.point.getLatitudeE6()) {
            // Example: two places both named X at the same longitudeE6 and latitudeE6 end here,
            // while the same name at different coordinates is still searched.
            return null;
        }

        String stragyString = null;
        // Each supported driving policy maps to a cond value of 3, 2 or 1.
        switch (driveStrategy) {
            case RouteSearch.KQDRIVING_ROUTE_POLICY_SHORTCUT:
                stragyString = "&cond=3";
                break;
            case RouteSearch.KQDRIVING_ROUTE_POLICY_SHORTDISTANCE:
                stragyString = "&cond=2";
                break;
            case RouteSearch.KQDRIVING_ROUTE_POLICY_NOSUBWAY:
                stragyString = "&cond=1";
                break;
            default:
                break;
        }

        // An unmapped policy leaves the string null, and the search stops here.
        if (stragyString == null) {
            return null;
        }

        // A missing place name is replaced by an empty string before encoding, so the formatted
        // URL never prints the word null.
        String startNameUTF8 = null;
        String endNameUTF8 = null;
        String startCityNameUTF8 = null;
        String endCityNameUTF8 = null;
        try {
            startCityNameUTF8 = URLEncoder.encode(startCityName, "utf-8");
            if (start.name != null) {
                startNameUTF8 = URLEncoder.encode(start.name, "utf-8");
            } else {
                startNameUTF8 = URLEncoder.encode("", "utf-8");
            }
            endCityNameUTF8 = URLEncoder.encode(endCityName, "utf-8");
            if (null != end.name) {
                endNameUTF8 = URLEncoder.encode(end.name, "utf-8");
            } else {
                endNameUTF8 = URLEncoder.encode("", "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        String startString = null;
        Point serverStartPoint = CoordinateConverter.toScreenPoint(start.point);
        // Fields inside the start value are separated by $$: the x,y pair, the encoded name and
        // the encoded city, with empty fields between them keeping each field at its position.
        startString = String.format("&start=1$$$$%d,%d$$%s$$$$%s", serverStartPoint.x, serverStartPoint.y, startNameUTF8, startCityNameUTF8);

        String endString = null;
        Point serverEndPoint = CoordinateConverter.toScreenPoint(end.point);
        endString = String.format("&dest=1$$$$%d,%d$$%s$$$$%s", serverEndPoint.x, serverEndPoint.y, endNameUTF8, endCityNameUTF8);

        // The parts are appended in this order: base query, start, dest, then the cond value.
        String url = String.format("%s%s%s%s", driveUrl, startString, endString, stragyString);

        return requestRoute(url);
    }

    /**
     * Applies the same checks as the driving search with one city in place of two; unlike it, an
     * encoding failure here returns null.
     */
    public QRouteSearchResult searchBusRoute(String cityName, QPlaceInfo start, QPlaceInfo end) throws Exception {
        if (cityName == null || start == null || end == null) {
            return null;
        } else if (cityName.length() == 0) {
            return null;
        } else if ((start.name == null && start.point == null) || (end.name == null && end.point == null)) {
            return null;
        } else if (start.point == null || end.point == null) {
            return null;
        } else if (start.name != null && end.name != null && start.name.equals(end.name) && start.point != null && end.point != null &&
                start.point.getLongitudeE6() == end.point.getLongitudeE6() && start.point.getLatitudeE6() == end.point.getLatitudeE6()) {
            return null;
        }

        String stragyString = null;
        // Each bus policy maps to a cond and nosub pair; the no-subway policy reuses cond 0 and
        // sets nosub to 1.
        switch (busStrategy) {
            case RouteSearch.KQBUS_ROUTE_POLICY_SHORTCUT:
                stragyString = "&cond=0&nosub=0";
                break;
            case RouteSearch.KQBUS_ROUTE_POLICY_LESSTRANSFER:
                stragyString = "&cond=1&nosub=0";
                break;
            case RouteSearch.KQBUS_ROUTE_POLICY_LESSWALK:
                stragyString = "&cond=2&nosub=0";
                break;
            case RouteSearch.KQBUS_ROUTE_POLICY_NOSUBWAY:
                stragyString = "&cond=0&nosub=1";
                break;
            default:
                break;
        }

        if (stragyString == null) {
            return null;
        }

        String cityNameUTF8 = null;
        String startNameUTF8 = null;
        String endNameUTF8 = null;
        try {
            cityNameUTF8 = URLEncoder.encode(cityName, "utf-8");
            if (start.name != null) {
                startNameUTF8 = URLEncoder.encode(start.name, "utf-8");
            } else {
                startNameUTF8 = URLEncoder.encode("", "utf-8");
            }
            if (end.name != null) {
                endNameUTF8 = URLEncoder.encode(end.name, "utf-8");
            } else {
                endNameUTF8 = URLEncoder.encode("", "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // The city travels once, as &c, rather than inside the start and dest fields as in the
        // driving URL.
        String cityMarkString = String.format("&c=%s", cityNameUTF8);

        String startString = null;
        // serverPoint is reused for the destination once the start string has been formatted.
        Point serverPoint = CoordinateConverter.toScreenPoint(start.point);
        startString = String.format("&start=1$$$$%d,%d$$%s", serverPoint.x, serverPoint.y, startNameUTF8);

        String destString = null;
        serverPoint = CoordinateConverter.toScreenPoint(end.point);
        destString = String.format("&dest=1$$$$%d,%d$$%s", serverPoint.x, serverPoint.y, endNameUTF8);

        String url = String.format("%s%s%s%s%s", busUrl, cityMarkString, startString, destString, stragyString);

        return requestRoute(url);
    }

    /**
     * Returns null for a null URL or a null response from SearchApi.fetch; otherwise the body is
     * decoded with the charset the response reports.
     */
    private QRouteSearchResult requestRoute(String strUrl) throws Exception {
        if (strUrl == null) {
            return null;
        }

        HttpResponse netRes = SearchApi.fetch(strUrl);
        if (netRes == null) {
            return null;
        }
        return parseRouteResult(netRes.data, netRes.charset);
    }

    /**
     * Throws on empty input, on empty decompressed data or on a non-zero info.error; a missing
     * info, type or error key makes JSONObject throw as well.
     */
    private QRouteSearchResult parseRouteResult(byte[] data, String codingType) throws Exception {
        if (data == null || data.length == 0) {
            throw new Exception("data error");
        }

        // The reply body arrives compressed, so CoordinateCodec.decompress must run before the
        // bytes are read as text.
        data = CoordinateCodec.decompress(data);
        if (data == null || data.length == 0) {
            throw new Exception("data error");
        }
        // The charset name comes from the HTTP response; an unknown name makes the String
        // constructor throw.
        String resultString = new String(data, codingType);

        JSONObject root = new JSONObject(resultString);
        JSONObject jsonInfo = root.getJSONObject("info");
        int type = jsonInfo.getInt("type");
        int error = jsonInfo.getInt("error");
        if (error != 0) {
            throw new Exception("data error");
        }

        // The result is created only after the error check, so a failed reply never yields a
        // result object.
        QRouteSearchResult routeSearchResult = new QRouteSearchResult();

        //parse taxi info
        if (jsonInfo.has("taxi")) {
            // Taxi data is optional and is filled before the type dispatch, so it also appears for
            // type 14 and for unknown types.
            JSONObject jsonTaxi = jsonInfo.getJSONObject("taxi");
            QTaxiInfo taxiInfo = new QTaxiInfo();
            routeSearchResult.taxiInfo = taxiInfo;

            taxiInfo.distance = jsonTaxi.getInt("dist");

            JSONArray jsonFees = jsonTaxi.getJSONArray("fees");
            int feeNum = jsonFees.length();
            JSONObject jsonFeeItem = null;
            // Only items whose name equals one of the two literals are kept: the first fills the
            // day fields and the second the night fields, and a repeated name overwrites the
            // earlier values.
            for (int i = 0; i < feeNum; ++i) {
                jsonFeeItem = jsonFees.getJSONObject(i);
                String name = jsonFeeItem.getString("name");
                int fees = jsonFeeItem.getInt("fee");
                int startFees = jsonFeeItem.getInt("start_fee");
                String time = jsonFeeItem.getString("time");
                int unitFee = jsonFeeItem.getInt("unit_fee");
                if (name.equals("白天")) {
                    taxiInfo.dayTotalFee = fees;
                    taxiInfo.dayStartFee = startFees;
                    taxiInfo.dayFeePerKM = unitFee;
                    taxiInfo.dayTime = time;
                } else if (name.equals("夜晚")) {
                    taxiInfo.nightTotalFee = fees;
                    taxiInfo.nightStartFee = startFees;
                    taxiInfo.nightFeePerKM = unitFee;
                    taxiInfo.nightTime = time;
                }
            }
        }

        // routeSearchResultType is set only for the bus and drive types; other types return the
        // result with only the taxi data, if there is any.
        switch (type) {
            case routeType14:
                break;
            case routeType15:
                routeSearchResult.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_BUSROUTE;
                parseBusRoute(root, routeSearchResult);
                break;
            case routeType44:
                routeSearchResult.routeSearchResultType = QRouteSearchResult.KQROUTESEARCHRESULT_DRIVEROUTE;
                parseDriveRoute(root, routeSearchResult);
                break;
            default:
                break;
        }

        return routeSearchResult;
    }

    /**
     * Fills driveRouteInfo from the top-level distance, info, coors and segmentList entries.
     * driveRouteInfo is attached to the result first, and any failure, including a missing
     * required key, surfaces as a RuntimeException with the cause attached.
     */
    private void parseDriveRoute(JSONObject rootObj, QRouteSearchResult routeSearchResult) {
        try {
            // parse drive Route
            QDriveRouteInfo routeInfo = new QDriveRouteInfo();
            routeSearchResult.driveRouteInfo = routeInfo;

            //distance
            routeInfo.distance = rootObj.getInt("distance");

            //start and end
            JSONObject jsonInfo = rootObj.getJSONObject("info");
            routeInfo.time = jsonInfo.getInt("time");

            // start and dest are optional. When present, query may be absent, in which case
            // optString gives an empty name, but pointx and pointy are required.
            JSONObject jsonStart = jsonInfo.optJSONObject("start");
            if (jsonStart != null) {
                QPlaceMark start = new QPlaceMark();
                routeInfo.start = start;
                start.name = jsonStart.optString("query");
                String pointx = jsonStart.getString("pointx");
                String pointy = jsonStart.getString("pointy");
                start.point = CoordinateCodec.parseGeoPoint(pointx, pointy);
            }

            JSONObject jsonDest = jsonInfo.optJSONObject("dest");
            if (jsonDest != null) {
                QPlaceMark end = new QPlaceMark();
                routeInfo.end = end;
                end.name = jsonDest.optString("query");
                String pointx = jsonDest.getString("pointx");
                String pointy = jsonDest.getString("pointy");
                end.point = CoordinateCodec.parseGeoPoint(pointx, pointy);
            }

            // route Node List
            routeInfo.distance = 0;

            // routeInfo.distance was reset to zero just above, so its final value is the sum of
            // the segments' roadLength values, not the top-level distance.
            ArrayList<GeoPoint> nodeList = new ArrayList<GeoPoint>();
            routeInfo.routeNodeList = nodeList;

            // first pair is absolute, the following pairs are deltas in hundredths
            String coorsString = rootObj.getString("coors");
            // Example: 1000,2000,150,-50 yields (1000,2000), then (1001.5,1999.5), which is
            // truncated to (1001,1999). An odd trailing value is ignored because pointCount is
            // length/2.
            String[] points = coorsString.split(",");
            int pointCount = points.length / 2;
            double x = 0;
            double y = 0;
            for (int i = 0; i < pointCount; ++i) {
                double dx = Double.parseDouble(points[i * 2]);
                double dy = Double.parseDouble(points[i * 2 + 1]);
                if (i == 0) {
                    x = dx;
                    y = dy;
                } else {
                    x += dx / 100;
                    y += dy / 100;
                }

                // Truncation to int happens only here; x and y keep their fractions, so the
                // rounding never builds up along the line.
                GeoPoint point = CoordinateConverter.toGeoPoint((int) x, (int) y);
                nodeList.add(point);
            }

            // segment list
            ArrayList<QDriveRouteSegment> routeSegemtList = new ArrayList<QDriveRouteSegment>();
            routeInfo.routeSegmentList = routeSegemtList;

            JSONArray jsonSegments = rootObj.getJSONArray("segmentList");
            int segmentNum = jsonSegments.length();
            for (int i = 0; i < segmentNum; ++i) {
                JSONObject jsonSegmentItem = jsonSegments.getJSONObject(i);

                QDriveRouteSegment routeSegment = new QDriveRouteSegment();
                routeSegment.description = jsonSegmentItem.getString("textInfo");
                routeSegment.startIdxInRouteNodeList = jsonSegmentItem.getInt("coorStart");
                // The end index is inclusive: coorStart 10 with coorNum 5 covers nodes 10 through
                // 14 of routeNodeList.
                routeSegment.endIdxInRouteNodeList = routeSegment.startIdxInRouteNodeList + jsonSegmentItem.getInt("coorNum") - 1;
                routeSegment.action = jsonSegmentItem.getString("action");
                routeSegment.feeType = jsonSegmentItem.getInt("fee");
                routeSegment.roadLength = jsonSegmentItem.getInt("roadLength");

                routeInfo.distance += routeSegment.roadLength;

                //key place
                JSONArray jsonKeyPlaces = jsonSegmentItem.getJSONArray("kp");
                int keyPlaceNum = jsonKeyPlaces.length();

                ArrayList<QPlaceInfo> keyPlaceList = new ArrayList<QPlaceInfo>();
                routeSegment.keyPlaceList = keyPlaceList;

                for (int j = 0; j < keyPlaceNum; ++j) {
                    JSONObject jsonKeyPlaceItem = jsonKeyPlaces.getJSONObject(j);
                    QPlaceInfo keyPlace = new QPlaceInfo();
                    keyPlace.name = jsonKeyPlaceItem.getString("name");
                    String pointx = jsonKeyPlaceItem.getString("pointx");
                    String pointy = jsonKeyPlaceItem.getString("pointy");
                    keyPlace.point = CoordinateCodec.parseGeoPoint(pointx, pointy);

                    keyPlaceList.add(keyPlace);
                }
                // keyPlaceNum and parkingNum are running totals across all segments, while each
                // segment keeps its own lists.
                routeInfo.keyPlaceNum += keyPlaceNum;

                //parking
                JSONArray jsonParks = jsonSegmentItem.getJSONArray("parks");
                int parkingNum = jsonParks.length();

                // Parking entries use the same QPlaceInfo shape as key places and require the same
                // name, pointx and pointy keys.
                ArrayList<QPlaceInfo> parkingList = new ArrayList<QPlaceInfo>();
                routeSegment.parkingList = parkingList;

                for (int j = 0; j < parkingNum; ++j) {
                    JSONObject jsonparkingItem = jsonParks.getJSONObject(j);
                    QPlaceInfo keyPlace = new QPlaceInfo();
                    keyPlace.name = jsonparkingItem.getString("name");
                    String pointx = jsonparkingItem.getString("pointx");
                    String pointy = jsonparkingItem.getString("pointy");
                    keyPlace.point = CoordinateCodec.parseGeoPoint(pointx, pointy);

                    parkingList.add(keyPlace);
                }
                routeInfo.parkingNum += parkingNum;
                routeSegemtList.add(routeSegment);
            }
        } catch (Exception e) {
            throw new RuntimeException("data error", e);
        }
    }

    /**
     * Builds one QBusRouteInfo per element of detail. Each one holds its segments in travel order
     * and a single node list that all the segment indexes point into.
     */
    private void parseBusRoute(JSONObject rootObj, QRouteSearchResult routeSearchResult) {
        try {
            // parse bus Route
            QBusRoutePlan busRoutePlan = new QBusRoutePlan();
            routeSearchResult.busRoutePlanInfo = busRoutePlan;

            ArrayList<QBusRouteInfo> routeList = new ArrayList<QBusRouteInfo>();
            busRoutePlan.routeList = routeList;

            //start and end
            JSONObject jsonInfo = rootObj.getJSONObject("info");

            JSONObject jsonStart = jsonInfo.optJSONObject("start");
            if (jsonStart != null) {
                QPlaceMark start = new QPlaceMark();
                busRoutePlan.start = start;
                start.name = jsonStart.optString("query");
                String pointx = jsonStart.getString("pointx");
                String pointy = jsonStart.getString("pointy");
                start.point = CoordinateCodec.parseGeoPoint(pointx, pointy);
            }

            JSONObject jsonDest = jsonInfo.optJSONObject("dest");
            if (jsonDest != null) {
                QPlaceMark end = new QPlaceMark();
                busRoutePlan.end = end;
                end.name = jsonDest.optString("query");
                String pointx = jsonDest.getString("pointx");
                String pointy = jsonDest.getString("pointy");
                end.point = CoordinateCodec.parseGeoPoint(pointx, pointy);
            }

            //routes
            JSONArray jsonDetail = rootObj.optJSONArray("detail");
            // detail is fetched with optJSONArray but its length is read at once, so a reply
            // without it ends in the data error RuntimeException.
            int arrayLen = jsonDetail.length();
            for (int i = 0; i < arrayLen; ++i) {
                JSONObject jsonDetailItem = jsonDetail.getJSONObject(i);

                // trans must hold one more entry than intervals. trans[j] supplies the walk before
                // interval j and its boarding stop; trans[j+1] supplies the alighting stop and,
                // after the last interval, the final walk.
                JSONArray jsonIntervals = jsonDetailItem.getJSONArray("intervals");
                JSONArray jsonTrans = jsonDetailItem.getJSONArray("trans");
                int jsonIntervalsLen = jsonIntervals.length();

                QBusRouteInfo busRouteInfo = new QBusRouteInfo();
                busRouteInfo.time = 0;
                busRouteInfo.routeType = jsonDetailItem.getInt("type");

                ArrayList<GeoPoint> nodeList = new ArrayList<GeoPoint>();
                busRouteInfo.routeNodeList = nodeList;

                ArrayList<QBusRouteSegment> routeSegemtList = new ArrayList<QBusRouteSegment>();
                busRouteInfo.routeSegmentList = routeSegemtList;

                QBusRouteSegment routeSegemt;
                JSONObject prevTran, nextTran;
                JSONObject interval;
                String segment;
                int nodeCount = 0;
                for (int j = 0; j < jsonIntervalsLen; ++j) {
                    prevTran = jsonTrans.getJSONObject(j);
                    nextTran = jsonTrans.getJSONObject(j + 1);
                    // Only the first option in each interval's array is used.
                    interval = jsonIntervals.getJSONArray(j).getJSONObject(0);

                    JSONObject prevWalk = prevTran.getJSONObject("walk");

                    //prev walk
                    int prevWalkDistance = prevWalk.getInt("distance");
                    // A walk with distance 0 adds no segment. Here distance is a required key,
                    // while the final walk uses optInt and treats a missing key as 0.
                    if (prevWalkDistance > 0) {
                        QBusRouteSegment walkSegent = new QBusRouteSegment();
                        walkSegent.busRouteSegmentType = QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK;
                        walkSegent.walkDirectionType = prevWalk.optInt("direction");
                        walkSegent.distance = prevWalk.optInt("distance");
                        walkSegent.time = prevWalk.getInt("time");

                        // A segment starts at the current last node, so consecutive segments share
                        // their boundary point. Example: with 5 nodes a walk starts at 4 and,
                        // after 3 more points are appended, ends at 7.
                        nodeCount = nodeList.size();
                        if (nodeCount == 0) {
                            walkSegent.startIdxInRouteNodeList = 0;
                        } else {
                            walkSegent.startIdxInRouteNodeList = nodeCount - 1;
                        }

                        segment = prevWalk.getString("segment");
                        CoordinateCodec.appendSegmentPoints(segment, nodeList);

                        nodeCount = nodeList.size();
                        if (nodeCount == 0) {
                            walkSegent.endIdxInRouteNodeList = 0;
                        } else {
                            walkSegent.endIdxInRouteNodeList = nodeCount - 1;
                        }

                        routeSegemtList.add(walkSegent);

                        busRouteInfo.time += walkSegent.time;
                        busRouteInfo.distance += walkSegent.distance;
                    }

                    //segment
                    routeSegemt = new QBusRouteSegment();
                    routeSegemt.distance = interval.getInt("distance");
                    routeSegemt.name = interval.getString("name");
                    routeSegemt.stationNum = interval.getInt("station_num");
                    routeSegemt.time = interval.getInt("time");
                    // The transit segment takes its type from the interval, while walk segments
                    // use the walk type constant.
                    routeSegemt.busRouteSegmentType = interval.getInt("type");

                    //prev trans geton
                    JSONObject geton = prevTran.getJSONObject("geton");
                    routeSegemt.whereGetOn = geton.getString("name");

                    // Alighting comes from the next trans entry, so the getoff of trans[j+1] pairs
                    // with the geton of trans[j].
                    JSONObject getoff = nextTran.getJSONObject("getoff");
                    routeSegemt.whereGetOff = getoff.getString("name");

                    // Route time and distance accumulate walks and transit segments in the order
                    // they are added; time starts from the zero set above.
                    busRouteInfo.time += routeSegemt.time;
                    busRouteInfo.distance += routeSegemt.distance;

                    nodeCount = nodeList.size();
                    if (nodeCount == 0) {
                        routeSegemt.startIdxInRouteNodeList = 0;
                    } else {
                        routeSegemt.startIdxInRouteNodeList = nodeCount - 1;
                    }

                    segment = interval.getString("segment");
                    CoordinateCodec.appendSegmentPoints(segment, nodeList);

                    nodeCount = nodeList.size();
                    if (nodeCount == 0) {
                        routeSegemt.endIdxInRouteNodeList = 0;
                    } else {
                        routeSegemt.endIdxInRouteNodeList = nodeCount - 1;
                    }

                    routeSegemtList.add(routeSegemt);


                    // The final walk is handled only once, after the last interval; a route with
                    // no intervals gets no segments at all.
                    if (j == jsonIntervalsLen - 1) {
                        //last walk
                        JSONObject lastWalk = nextTran.getJSONObject("walk");
                        int lastWalkDistance = lastWalk.optInt("distance");
                        if (lastWalkDistance > 0) {
                            QBusRouteSegment walkSegent = new QBusRouteSegment();
                            walkSegent.busRouteSegmentType = QBusRouteSegment.KQBUS_ROUTESEGMENT_TYPE_WALK;
                            walkSegent.walkDirectionType = lastWalk.optInt("direction");
                            walkSegent.distance = lastWalk.optInt("distance");
                            walkSegent.time = lastWalk.optInt("time");

                            nodeCount = nodeList.size();
                            if (nodeCount == 0) {
                                walkSegent.startIdxInRouteNodeList = 0;
                            } else {
                                walkSegent.startIdxInRouteNodeList = nodeCount - 1;
                            }

                            // optString lets a missing segment key reach appendSegmentPoints as
                            // its default empty string instead of throwing.
                            segment = lastWalk.optString("segment");
                            CoordinateCodec.appendSegmentPoints(segment, nodeList);

                            nodeCount = nodeList.size();
                            if (nodeCount == 0) {
                                walkSegent.endIdxInRouteNodeList = 0;
                            } else {
                                walkSegent.endIdxInRouteNodeList = nodeCount - 1;
                            }

                            routeSegemtList.add(walkSegent);

                            busRouteInfo.time += walkSegent.time;
                            busRouteInfo.distance += walkSegent.distance;
                        }
                    }
                }

                // A route enters routeList only when fully built, but any exception still aborts
                // the whole parse through the RuntimeException below.
                routeList.add(busRouteInfo);
            }
        } catch (Exception e) {
            throw new RuntimeException("data error", e);
        }
    }
}
