/*
 * Runs keyword POI searches against the map web service and holds the shared helpers that Geocoder
 * also uses: authenticated fetching, JSONP unwrapping and UTF-8 URL encoding. search builds a URL
 * from SearchParams according to its scope and fetches it. parseSearchResponse then decompresses,
 * decodes and unwraps the body before handing bounds searches to parseBoundsResults and every
 * other scope to parsePoiResults. Each POI goes through parsePoi, which also collects an optional
 * outline from richInfo.area. A failed decode or a non-zero error code gives null, while an absent
 * required JSON key throws JSONException.
 */
package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.util.CoordinateCodec;
import com.tencent.tencentmap.streetviewsdk.CoordinateConverter;
import com.tencent.tencentmap.streetviewsdk.HttpResponse;
import com.tencent.tencentmap.mapsdk.util.NetClient;
import com.tencent.tencentmap.mapsdk.map.AuthListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapResourceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchApi {
	
	/**
	 * parsePoiResults only parses a response whose "type" equals one of these three values; any
	 * other type gives a null result for city and circle searches.
	 */
	private final int validTypeSix = 6;
	private final int validTypeEleven = 11;
	private final int validTypeFortyNine = 49;
	
	/**
	 * Returns null for a null request or for scope NONE. CITY asks for output=json, while the
	 * other branches ask for jsonp with the callback that stripCallback removes. Keyword and city
	 * pass through urlEncode, so a null keyword becomes an empty wd value.
	 */
	public String buildSearchUrl(SearchParams requestParam){
		if(requestParam == null){
			return null;
		}
		if(requestParam.scope == SearchParams.SearchScope.NONE){
			return null;
		}
		
		String strUrl = "";
		String urlRequestBase = "https://api.map.qq.com/";
		
		String strKeyword = urlEncode(requestParam.keyword);
		if(requestParam.scope == SearchParams.SearchScope.CITY){
			String utf8City = urlEncode(requestParam.city);
			strUrl = urlRequestBase + "?qt=mpoi&output=json&fr=" + 
															"Android_SDK" + 
															"&fm=1" + 
															"&wd=" + strKeyword + 
															"&pn=" + requestParam.pageNum + 
															"&rn=" + requestParam.pageSize + 
															"&c=" + utf8City + 
															"&cb=" + "Android_SDK";	
		}
		else if(requestParam.scope == SearchParams.SearchScope.CIRCLE){
			// E6 integers are turned into degrees by multiplying by 1e-6 and are appended with
			// Java's default double formatting: longitude as px, latitude as py.
			String strpx          =  "" + requestParam.center.getLongitudeE6() * 1e-6;
			String strpy          =  "" + requestParam.center.getLatitudeE6() * 1e-6;
	
			strUrl = urlRequestBase + "?qt=rn&wd=" + strKeyword + 
															"&pn=" + requestParam.pageNum + 
															"&rn=" + requestParam.pageSize +
															"&px=" + strpx +
															"&py=" + strpy + 
															"&r=" + requestParam.radius +
															"&c=1&fm=1&output=jsonp&fr=" + "Android_SDK" + "&cb=" + "Android_SDK";
			
		}
		else{
			// Every scope not matched above lands here, so leftBottom and rightTop must both be
			// set, or a NullPointerException is thrown. The b parameter lists the right-top corner
			// first, then an encoded comma and space (%2C%20), then the left-bottom corner, each
			// as longitude,latitude.
			String strpxleftbuttom   =  "" + requestParam.leftBottom.getLongitudeE6() * 1e-6;
			
			String strpyleftbuttom   =  "" + requestParam.leftBottom.getLatitudeE6() * 1e-6;
			
			String strpxrighttop     =  "" + requestParam.rightTop.getLongitudeE6() * 1e-6;
			
			String strpyrighttop      =   "" + requestParam.rightTop.getLatitudeE6() * 1e-6;
			
			strUrl = urlRequestBase + "?qt=syn&wd=" + strKeyword + 
															"&pn=" + requestParam.pageNum + 
															"&rn=" + requestParam.pageSize +
															"&b=" + strpxrighttop + "%2C" + strpyrighttop + "%2C%20" + strpxleftbuttom + "%2C" + strpyleftbuttom +
															"&l=11&c=1&fm=1&output=jsonp&fr=" + "Android_SDK" + "&cb=" + "Android_SDK";
		}
		
		return strUrl;
	}

	/**
	 * A null URL skips the network entirely. A non-null result gets the request's page number, so
	 * callers know which page they received.
	 */
	PoiResults search(SearchParams searchPara) throws Exception{	
		String strUrl = buildSearchUrl(searchPara);
		if(strUrl == null){
			return null;
		}
		HttpResponse resp = fetch(strUrl);		
		PoiResults results = parseSearchResponse(searchPara, resp);
		if(results != null){
			results.currentPageNum = searchPara.pageNum;
		}
		return results;
	}
/**
 * 鉴权未成功时先重新鉴权，鉴权失败则抛出异常，否则发起网络请求
 * @param strUrl
 * @return
 * @throws Exception
 */
	public static HttpResponse fetch(String strUrl) throws Exception{
		// Any state other than SUCCESS triggers authenticate with no listener. Only FAIL
		// afterwards throws; any other state left by authenticate still lets the request go ahead.
		if(MapResourceUtil.authState != MapResourceUtil.AuthState.SUCCESS){
			MapResourceUtil.authenticate((AuthListener) null);
		}
		if(MapResourceUtil.authState == MapResourceUtil.AuthState.FAIL){
			throw new Exception("鉴权失败，请到腾讯地图官网申请开发key");
		}
		HttpResponse resp = NetClient.request(strUrl, "Android_SDK");	
		return resp;	
	}
	
	/**
	 * Every field is required, and a missing key throws JSONException. parsePoiResults and
	 * parseBoundsResults do not catch this per item, so one incomplete POI aborts the whole page.
	 * Coordinates follow the same above-360 rule as Geocoder.parsePoi.
	 */
	private PoiItem parsePoi(JSONObject jsonPoiObj) throws JSONException{
		if(jsonPoiObj == null){
			return null;
		}
		
		PoiItem poiParseItem = new PoiItem();
		poiParseItem.poitype = jsonPoiObj.getInt("poitype");
		poiParseItem.uid = jsonPoiObj.getString("uid");
		poiParseItem.name = jsonPoiObj.getString("name");
		poiParseItem.address = jsonPoiObj.getString("addr");
		poiParseItem.phone = jsonPoiObj.getString("phone");
		poiParseItem.pInfo = jsonPoiObj.getString("pinfo");
		poiParseItem.classes = jsonPoiObj.getString("classes");
		
		// parseRichInfo never throws, so a POI without richInfo or area simply keeps area null.
		parseRichInfo(poiParseItem, jsonPoiObj);
		
		//获取地点经纬度坐标
		String tempTransform = jsonPoiObj.getString("pointx");
		double tempPointx = Double.parseDouble(tempTransform);
		tempTransform = jsonPoiObj.getString("pointy");
		double tempPointy = Double.parseDouble(tempTransform);
		int tempPointxE6 = 0;
		int tempPointyE6 = 0;
		
		if(Math.abs(tempPointx) > 360){
			tempPointxE6 = (int)(1E6 * CoordinateConverter.xToLon(CoordinateConverter.toMercatorX((int)tempPointx)));
		}
		else{
			tempPointxE6 = (int)(1E6 * tempPointx);
		}
		
		if(Math.abs(tempPointy) > 360){
			tempPointyE6 = (int)(1E6 * CoordinateConverter.yToLat(CoordinateConverter.toMercatorY((int)tempPointy)));
		}
		else{
			tempPointyE6 = (int)(1E6 * tempPointy);
		}
		
		poiParseItem.point = new GeoPoint(tempPointyE6, tempPointxE6);
		
		return poiParseItem;
	}
	
	private void parseRichInfo(PoiItem poi, JSONObject jsonPoi){
		if(poi == null || jsonPoi == null){
			return;
		}
		
		JSONObject jsonRichInfo = null;
		try {
			jsonRichInfo = jsonPoi.getJSONObject("richInfo");
		} catch (JSONException e) {
			return;
		}
		if(jsonRichInfo == null){
			return;
		}
		
		String strArea = null;
		try {
			strArea = jsonRichInfo.getString("area");
		} catch (JSONException e) {
		}
		
		parseArea(poi, strArea);
	}
	
	/**
	 * The area string is a semicolon-separated list of "lng,lat" pairs; "116.5,39.5;116.25,39.75"
	 * adds GeoPoints (39500000, 116500000) and (39750000, 116250000). A pair that does not split
	 * into exactly two parts or fails to parse is skipped. The list is created only on the first
	 * valid pair, so area stays null when no pair is valid.
	 */
	private void parseArea(PoiItem poi, String strArea){
		if(poi == null){
			return;
		}
		if(strArea == null){
			return;
		}
		if(strArea.equals("")){
			return;
		}
		String[] strLatlngs = strArea.split(";");
		if(strLatlngs == null){
			return;
		}
		int iLength = strLatlngs.length;
		if(iLength <= 0){
			return;
		}
		
		String strCoord = null;
		String[] strlatlngs = null;
		double dlat = 0;
		double dlng = 0;
		GeoPoint geoArea = null;
		
		for(int i = 0; i < iLength; i++){
			strCoord = strLatlngs[i];
			if(strCoord == null){
				continue;
			}
			strlatlngs = strCoord.split(",");
			if(strlatlngs == null){
				continue;
			}
			if(strlatlngs.length != 2){
				continue;
			}
			
			dlng = 0;
			dlat = 0;
			try {
				dlng = Double.parseDouble(strlatlngs[0]);
				dlat = Double.parseDouble(strlatlngs[1]);
			} catch (Exception ex) {
				continue;
			}
			geoArea = new GeoPoint((int)(1E6 * dlat), (int)(1E6 * dlng));
			
			if(poi.area == null){
				poi.area = new ArrayList<GeoPoint>();
			}
			poi.area.add(geoArea);
		}
	}
	
	//去掉jsonp回调函数的包装
	public static String stripCallback(String strOriginal){
		if(strOriginal == null){
			return null;
		}
		String strCallback =  "Android_SDK && Android_SDK(";
		boolean boHasCallback = false;
		boHasCallback = strOriginal.contains(strCallback);
		if(!boHasCallback){
			strCallback =  "Android_SDK&&Android_SDK(";
			boHasCallback = strOriginal.contains(strCallback);
			if(!boHasCallback){
				return strOriginal;//返回的就是原字符
			}
		}
		
		int iTotalLength = strOriginal.length();	
		int iCallbackLength = strCallback.length();
		strOriginal = strOriginal.substring(iCallbackLength, iTotalLength - 1);
		return strOriginal;
	}
	
	private PoiResults parsePoiResults(JSONObject jsonInfoObj, 
			JSONObject jsonDetailObj, 
			int iResultType) throws JSONException{
		PoiResults poiResult = null;
		//PoiResult结果包括搜索关键字搜索和附近周边搜索
		JSONObject jsonPOIItem = null;
		PoiItem poiObj = null;
		if((iResultType == validTypeSix) ||
				(iResultType == validTypeEleven) ||
				(iResultType == validTypeFortyNine)){
			
			// totalPoiCount is taken from info.total, not from the number of items parsed into
			// this page.
			int iTotalPoiNum = jsonInfoObj.getInt("total");
			poiResult = new PoiResults();
			poiResult.poiItems = new ArrayList<PoiItem>();
			poiResult.totalPoiCount = iTotalPoiNum;
			
			if(jsonDetailObj == null){
				return null;
			}
			
			JSONArray jsonLinesArr = jsonDetailObj.optJSONArray("lines");
			if(jsonLinesArr != null && jsonLinesArr.length() > 0){
				//线路结果不做处理
			}

			// getJSONArray throws if "pois" is absent, so a matching type without that key fails
			// with JSONException; an empty array leaves poiItems empty.
			JSONArray jsonPoisArr = jsonDetailObj.getJSONArray("pois");
			if(jsonPoisArr != null && jsonPoisArr.length() > 0){
				int poiNum = jsonPoisArr.length();
				jsonPOIItem = null;
				poiObj = null;
				for (int i = 0; i < poiNum; i++){
					jsonPOIItem = jsonPoisArr.getJSONObject(i);
					if(jsonPOIItem == null){
						continue;
					}
					poiObj = parsePoi(jsonPOIItem);
					if(poiObj == null){
						continue;
					}
					
					poiResult.poiItems.add(poiObj);
				}
			}
		}
		return poiResult;
	}
	
	/**
	 * Bounds results ignore the result type and are built whenever "total" and "pois" exist. An
	 * empty pois array returns a result with no items and the total taken from info.
	 */
	private PoiResults parseBoundsResults(JSONObject jsonInfoObj, 
			JSONObject jsonDetailObj, 
			int iResultType) throws JSONException{
		PoiResults poiResult = null;

		int iTotalPoiNum = jsonInfoObj.getInt("total");
		poiResult = new PoiResults();
		poiResult.poiItems = new ArrayList<PoiItem>();
		poiResult.totalPoiCount = iTotalPoiNum;
		
		if(jsonDetailObj == null){
			return null;
		}
		
		JSONArray jsonPoisArr = jsonDetailObj.getJSONArray("pois");
		if(jsonPoisArr == null){
			return poiResult;
		}
		int poiNum = jsonPoisArr.length();
		if(poiNum <= 0){
			return poiResult;
		}
					
		JSONObject jsonPOIItem = null;
		PoiItem poiObj = null;
		for(int i = 0; i < poiNum; i++){
			jsonPOIItem = jsonPoisArr.getJSONObject(i);
			if(jsonPOIItem == null){
				continue;
			}
			poiObj = parsePoi(jsonPOIItem);
			if(poiObj == null){
				continue;
			}
			
			poiResult.poiItems.add(poiObj);
		}
		
		return poiResult;
	}
	
	/**
	 * Returns null for missing response data, a null request, failed decompression, an unknown
	 * charset or a non-zero error code. "type" is read before "error" is checked, so a response
	 * without "type" throws even when it reports an error.
	 */
	private PoiResults parseSearchResponse(SearchParams searchPara, HttpResponse netRes) throws JSONException{
		if((netRes == null) || (netRes.data == null)){//检测返回数据是否正常
			return null;
		}	
		if(searchPara == null){
			return null;
		}
		
		byte[] bytInflate = CoordinateCodec.decompress(netRes.data); //zip压缩解码
		if(bytInflate == null){
			return null;
		}
		
		String strResponse = null;
		try {
			strResponse = new String(bytInflate, netRes.charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		strResponse = stripCallback(strResponse);
		if(strResponse == null){
			return null;
		}

		JSONObject jsonResponseObj = new JSONObject(strResponse);
		JSONObject jsonInfoObj = jsonResponseObj.getJSONObject("info");
		if(jsonInfoObj == null){
			return null;
		}
		int iResultType = jsonInfoObj.getInt("type");
		int iReultErrorCode = jsonInfoObj.getInt("error");
		if(iReultErrorCode != 0){
			return null;
		}
		
		JSONObject jsonDetailObj = jsonResponseObj.getJSONObject("detail");
		if(searchPara.scope != SearchParams.SearchScope.BOUNDS){
			return parsePoiResults(jsonInfoObj, jsonDetailObj, iResultType);
		}
		else{ //bounds
			return parseBoundsResults(jsonInfoObj, jsonDetailObj, iResultType);
		}
	}
	
	/**
	 * Never returns null: null input gives an empty string, and if the UTF-8 encoder is
	 * unavailable the empty string is kept. Form encoding is used, so a space becomes "+" and a
	 * comma "%2C".
	 */
	public static String urlEncode(String strOriginal){
		String strUtf8 = "";
		if(strOriginal == null){
			return strUtf8;
		}
		try {
			strUtf8 = URLEncoder.encode(strOriginal, "utf-8"); 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return strUtf8;
	}
}
