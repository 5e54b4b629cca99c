/*
 * Turns a place name into coordinates, and a coordinate into nearby addresses and POIs, using the
 * map web service. Each public method builds a query URL and sends it through SearchApi.fetch.
 * CoordinateCodec then decompresses the response bytes, which are decoded with the response
 * charset, unwrapped by SearchApi.stripCallback and parsed as JSON. A missing response, a failed
 * decode or a non-zero "error" in "info" gives null, while an absent required JSON key throws
 * JSONException to the caller. Coordinates are stored in GeoPoint as integer millionths of a
 * degree, latitude first.
 */
package com.tencent.tencentmap.mapsdk.search;

import com.tencent.tencentmap.mapsdk.util.CoordinateCodec;
import com.tencent.tencentmap.streetviewsdk.CoordinateConverter;
import com.tencent.tencentmap.streetviewsdk.HttpResponse;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Geocoder {

	/**
	 * Longitude comes before latitude in the lnglat value, joined by an encoded comma (%2C), so
	 * latitude 39.5 and longitude 116.5 give lnglat=116.5%2C39.5. The floats are appended with
	 * Java's default float formatting. The cb name is the one stripCallback later removes.
	 */
	private String buildReverseGeocodeUrl(float fLatitude, float fLongitude){
		String strUrl = "https://api.map.qq.com/rgeoc/?lnglat=" + fLongitude + "%2C" + fLatitude +  "&output=jsonp&fr=" + "Android_SDK" + "&cb=" + "Android_SDK";
		return strUrl;
	}
	
	/**
	 * The name is UTF-8 URL-encoded by SearchApi.urlEncode before it is inserted, so spaces and
	 * non-ASCII characters reach the addr parameter as escape sequences.
	 */
	private String buildGeocodeUrl(String strLocationName){
		strLocationName = SearchApi.urlEncode(strLocationName);
		if(strLocationName == null){
			return null;
		}
		String strUrl = "https://api.map.qq.com/geoc/?addr=" + strLocationName + "&output=jsonp&fm=1&fr=" + "Android_SDK" + "&cb=" + "Android_SDK";
		return strUrl;
	}
	
	private ReGeocoderResult parseReverseGeocodeResponse(HttpResponse netRes) throws JSONException{
		ReGeocoderResult regeocoderResult = null;
		if(netRes == null){
			return null;
		}
		
		byte[] bytInflate = CoordinateCodec.decompress(netRes.data); //zip压缩解码
		if(bytInflate == null){
			return null;
		}
		
		String strResponse = null;
		
		try {
			// The charset reported with the response decides how the bytes are read; an unknown
			// charset name ends the parse with null.
			strResponse = new String(bytInflate, netRes.charset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		strResponse = SearchApi.stripCallback(strResponse);
		if(strResponse == null){
			return null;
		}
		
		JSONObject jsonObjResponse = new JSONObject(strResponse);
		
		JSONObject jsonObjInfo = jsonObjResponse.getJSONObject("info");
		if(jsonObjInfo == null){
			return null;
		}
		// A non-zero error code returns null, the same value returned for a missing or undecodable
		// response.
		int iReultErrorCode = jsonObjInfo.getInt("error");
		if(iReultErrorCode != 0){
			return null;
		}
		
		JSONObject jsonObjDetail = jsonObjResponse.getJSONObject("detail");
		if(jsonObjDetail == null){
			return null;
		}
		
		regeocoderResult = new ReGeocoderResult();
		
		// getJSONArray throws when "results" or "poilist" is absent, so both keys must exist; an
		// empty array makes the matching list null rather than empty.
		JSONArray jsonArrResult = jsonObjDetail.getJSONArray("results");
		regeocoderResult.addresslist = parseAddresses(jsonArrResult);
		
		JSONArray jsonArrPois = jsonObjDetail.getJSONArray("poilist");
		regeocoderResult.poilist = parsePois(jsonArrPois);
		
		return regeocoderResult;
	}
	
	/**
	 * Each element is parsed on its own, so an element with a missing key throws JSONException
	 * inside the try and only that POI is skipped. Returns null for a null or empty array,
	 * otherwise a list that is empty if every element failed.
	 */
	private List<PoiItem> parsePois(JSONArray jsonArrPois){
		if(jsonArrPois == null){
			return null;
		}
		int iLength = jsonArrPois.length();
		if(iLength <= 0){
			return null;
		}
		
		JSONObject jsonObjPoi = null;
		PoiItem poi = null;
		List<PoiItem> listPois = new ArrayList<PoiItem>();
		
		for(int i = 0; i < iLength; i++){
			jsonObjPoi = null;
			poi = null;
			try {
				jsonObjPoi = jsonArrPois.getJSONObject(i);
				if(jsonObjPoi == null){
					continue;
				}
				poi = parsePoi(jsonObjPoi);
			} catch (JSONException e) {
			}
			if(poi != null){
				listPois.add(poi);
			}
		}
		
		return listPois;
	}
	
	/**
	 * Every key here is required: name, addr, uid, catalog, pointx and pointy are read with
	 * getString, so a missing one throws and parsePois skips this POI. The coordinates arrive as
	 * strings for Double.parseDouble, which raises NumberFormatException on non-numeric text, and
	 * the JSONException handler in parsePois does not catch that.
	 */
	private PoiItem parsePoi(JSONObject jsonObjPoi) throws JSONException{
		if(jsonObjPoi == null){
			return null;
		}
		
		PoiItem poiParseItem = new PoiItem();
		poiParseItem.name = jsonObjPoi.getString("name");
		poiParseItem.address = jsonObjPoi.getString("addr");
		poiParseItem.uid = jsonObjPoi.getString("uid");
		poiParseItem.classes = jsonObjPoi.getString("catalog");
		
		//获取经纬度坐标
		String tempTransform = jsonObjPoi.getString("pointx");
		double tempPointx = Double.parseDouble(tempTransform);
		tempTransform = jsonObjPoi.getString("pointy");
		double tempPointy = Double.parseDouble(tempTransform);
		int tempPointxE6 = 0;
		int tempPointyE6 = 0;
		
		// A magnitude above 360 cannot be a degree value, so it is cast to int and run through
		// CoordinateConverter.toMercatorX and then xToLon. Smaller values are taken as degrees
		// directly, so 116.5 becomes 116500000.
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
		
		// GeoPoint takes latitude first, so pointy is passed before pointx.
		poiParseItem.point = new GeoPoint(tempPointyE6, tempPointxE6);
		
		return poiParseItem;
	}
	
	private List<ReGeocoderResult.ReGeocoderAddress> parseAddresses(JSONArray jsonArrResults){
		if(jsonArrResults == null){
			return null;
		}
		int iLength = jsonArrResults.length();
		if(iLength <= 0){
			return null;
		}
		
		JSONObject jsonObjResult = null;
		ReGeocoderResult.ReGeocoderAddress address = null;
		List<ReGeocoderResult.ReGeocoderAddress> listResult = new ArrayList<ReGeocoderResult.ReGeocoderAddress>();
		
		for(int i = 0; i < iLength; i++){
			jsonObjResult = null;
			address = null;
			
			try {
				jsonObjResult = jsonArrResults.getJSONObject(i);
			} catch (JSONException e) {
			}
			
			if(jsonObjResult == null){
				continue;
			}
			
			address = parseAddress(jsonObjResult);
			if(address == null){
				continue;
			}
			listResult.add(address);
		}
		
		return listResult;
	}
	
	/**
	 * All keys are read in order inside one try. The first missing or mistyped key stops the
	 * filling: earlier fields keep their values, later ones stay at their defaults, and the partly
	 * filled address is still returned. Here pointx and pointy are JSON numbers, and no
	 * projected-unit conversion is applied.
	 */
	private ReGeocoderResult.ReGeocoderAddress parseAddress(JSONObject jsonObjResult){
		if(jsonObjResult == null){
			return null;
		}
		
		ReGeocoderResult.ReGeocoderAddress address = new ReGeocoderResult.ReGeocoderAddress();
		double pointx = 0;
		double pointy = 0;
		
		try {
			address.name = jsonObjResult.getString("name");
			address.type = jsonObjResult.getString("dtype");
			pointx = jsonObjResult.getDouble("pointx");
			pointy = jsonObjResult.getDouble("pointy");
			// The (int) cast truncates toward zero rather than rounding; pointy 39.5 and pointx
			// 116.5 give GeoPoint(39500000, 116500000).
			address.point = new GeoPoint((int)(1E6 * pointy), (int)(1E6 * pointx));
			address.dist = (float)jsonObjResult.getDouble("dist");
			address.adcode = jsonObjResult.getString("adcode");
		} catch (JSONException e) {
		}
		
		return address;
	}
	
	/**
	 * Uses the same decode path as the reverse case. On success, city, district, name, province,
	 * pointx and pointy in "detail" are all required, and a missing one throws JSONException to
	 * geocode's caller.
	 */
	private GeocoderResult parseGeocodeResponse(HttpResponse netRes) throws JSONException{
		GeocoderResult geocoderResult = null;
		if(netRes == null){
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
		strResponse = SearchApi.stripCallback(strResponse);
		if(strResponse == null){
			return null;
		}
		
		JSONObject jsonObjResponse = new JSONObject(strResponse);
		
		JSONObject jsonObjInfo = jsonObjResponse.getJSONObject("info");
		if(jsonObjInfo == null){
			return null;
		}
		int iReultErrorCode = jsonObjInfo.getInt("error");
		if(iReultErrorCode != 0){
			return null;
		}
		
		JSONObject jsonObjDetail = jsonObjResponse.getJSONObject("detail");
		if(jsonObjDetail == null){
			return null;
		}
		
		geocoderResult = new GeocoderResult();
		
		geocoderResult.city = jsonObjDetail.getString("city");
		geocoderResult.district = jsonObjDetail.getString("district");
		geocoderResult.name = jsonObjDetail.getString("name");
		geocoderResult.province = jsonObjDetail.getString("province");
		
		//获取经纬度坐标
		double dpointx = jsonObjDetail.getDouble("pointx");
		double dpointy = jsonObjDetail.getDouble("pointy");
		geocoderResult.point = new GeoPoint((int)(1E6 * dpointy), (int)(1E6 * dpointx));
		
		return geocoderResult;
	}
	
	public ReGeocoderResult reverseGeocode(GeoPoint geoLocation) throws Exception{
		if(geoLocation == null){
			return null;
		}
		// The E6 integers become degrees here and are narrowed to float for the URL, so the
		// coordinates sent carry only float precision, about seven significant digits.
		double dLatitude = geoLocation.getLatitudeE6() * 1E-6;
		double dLongitude = geoLocation.getLongitudeE6() * 1E-6;
		
		String strUrl = buildReverseGeocodeUrl((float)dLatitude, (float)dLongitude);
		if(strUrl == null){
			return null;
		}
		
		// fetch may authenticate first and throws if authentication has failed; that exception
		// passes through this method unchanged.
		HttpResponse netResponse = SearchApi.fetch(strUrl);
		if(netResponse == null){
			return null;
		}
		
		return parseReverseGeocodeResponse(netResponse);
	}
	
	public GeocoderResult geocode(String strLocationName) throws Exception{
		if(strLocationName == null){
			return null;
		}
		// Surrounding whitespace is removed first, so input made only of spaces returns null
		// without a network call.
		strLocationName = strLocationName.trim();
		if(strLocationName.equals("")){
			return null;
		}
		
		String strUrl = buildGeocodeUrl(strLocationName);
		if(strUrl == null){
			return null;
		}
		
		HttpResponse netResponse = SearchApi.fetch(strUrl);
		if(netResponse == null){
			return null;
		}
		
		return parseGeocodeResponse(netResponse);
	}
	
}
