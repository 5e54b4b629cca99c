/*
 * Turns a street-view JSON response, read as GBK text, into model objects. parse reads the whole
 * stream, takes the "detail" object and maps its "basic" object onto a StreetInfo through
 * JsonMapper. It then fills the lists of POIs, roads with their points, vpoints with their links,
 * link POIs, region entrances and park points, skipping each section whose key is missing.
 * parseScenes is a separate static path that reads detail.scenes into a list of Scene objects.
 * Malformed JSON makes parse return null, while parseScenes passes the JSONException to its
 * caller.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.Link;
import com.tencent.tencentmap.streetviewsdk.data.LinkStreetPoi;
import com.tencent.tencentmap.streetviewsdk.data.Poi;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Pojo;
import com.tencent.tencentmap.streetviewsdk.data.Road;
import com.tencent.tencentmap.streetviewsdk.data.Scene;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.streetviewsdk.data.Vpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json解析器，解析各种json数据
 */
public class StreetInfoParser {
	/**
	 * 解析json,并将数据保存在pojo对象中
	 */
	public Pojo parse(InputStream is) {

		return parseStreetInfo(is);

	}

	/**
	 * A JSONException makes this return null. On an IOException it instead returns the empty
	 * StreetInfo created here, not null.
	 */
	private Pojo parseStreetInfo(InputStream is) {
		StreetInfo streetInfo = new StreetInfo();

		try {
			String jsonStr = readString(is);
			// readString gives null only for a null stream.
			if(jsonStr == null){
				return null;
			}
			JSONObject jsonObject = new JSONObject(jsonStr);
			// getJSONObject throws when "detail" is absent, which makes the result null.
			jsonObject = jsonObject.getJSONObject(TAG_DETAIL);

			// parseDetail returns true on every path, so in practice null comes only from a
			// JSONException.
			if (!parseDetail(jsonObject, streetInfo)) {
				return null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return streetInfo;
	}

	private static String readString(InputStream inputStream) throws IOException {
		if (inputStream == null)
			return null;
		final byte[] data = IoUtil.readBytes(inputStream);
		// Decodes the whole body as GBK.
		String jsonStr = new String(data, "gbk");
		return jsonStr;
	}

	private static final String TAG_DETAIL = "detail";
	private static final String TAG_BASIC = "basic";

	/**
	 * 解析json中detail的部分
	 */
	private boolean parseDetail(JSONObject jsonObject, StreetInfo  streetInfo) throws JSONException {

		// Unlike the other sections, "basic" is required: if it is absent getJSONObject throws and
		// the whole parse returns null.
		JSONObject basicObj = jsonObject.getJSONObject(TAG_BASIC);
		JsonMapper.populate(basicObj, streetInfo);

		parsePois(jsonObject,  streetInfo);
		
		parseRoads(jsonObject,  streetInfo);

		parseVpoints(jsonObject,  streetInfo);

		parseLinkPois(jsonObject,  streetInfo);

		parseEntrances(jsonObject,  streetInfo);

		parseParkPoints(jsonObject,  streetInfo);

		return true;
	}

	private static final String TAG_POIS = "pois";

	// 解析pois,覆盖物
	/**
	 * 解析json中覆盖物的数据
	 */
	private void parsePois(JSONObject jsonObject, StreetInfo streetInfo)
			throws JSONException {
		if (!jsonObject.has(TAG_POIS)) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray(TAG_POIS);
		for (int i = 0; i < jsonArray.length(); i++) {
			// Entries are appended in array order.
			streetInfo.poiList.add((Poi) JsonMapper.fromJson(jsonArray.getJSONObject(i),Poi.class));
		}
	}

	private static final String TAG_ROADS = "roads";
	private static final String TAG_POINTS = "points";

	// 解析道路的数据
	/**
	 * 解析json中和路径相关的数据
	 */
	private void parseRoads(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		if (!jsonObject.has(TAG_ROADS)) {
			return;
		}
		JSONArray jsonArray;
		jsonArray = jsonObject.getJSONArray(TAG_ROADS);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject roadObj = jsonArray.getJSONObject(i);
			Road road = parseRoad(roadObj);
			streetInfo.roadList.add(road);

			// Each road must have its own "points" array. If one road lacks it, the exception
			// discards the whole result, including roads already added.
			JSONArray innerJsonArray = roadObj.getJSONArray(TAG_POINTS);
			for (int j = 0; j < innerJsonArray.length(); j++) {
				Point point = parsePoint(innerJsonArray.getJSONObject(j));

				road.points.add(point);
			}
		}
	}


	private Road parseRoad(JSONObject jsonObject) throws JSONException {
		return (Road) JsonMapper.fromJson(jsonObject,Road.class);
	}

	private Point parsePoint(JSONObject jsonObject) throws JSONException {
		return (Point) JsonMapper.fromJson(jsonObject,Point.class);
	}

	private static final String TAG_VPOINTS = "vpoints";
	private static final String TAG_LINKS = "link";

	/**
	 * 解析出json中跟虚拟点相关的数据
	 */
	private void parseVpoints(JSONObject jsonObject, StreetInfo streetInfo)
			throws JSONException {
		if (!jsonObject.has(TAG_VPOINTS)) {
			return;
		}
		JSONArray jsonArray = null;

		jsonArray = jsonObject.getJSONArray(TAG_VPOINTS);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject vpointObj = jsonArray.getJSONObject(i);
			Vpoint vpoint = parseVpoint(vpointObj);
			streetInfo.vpointList.add(vpoint);

			// Each vpoint must have its own "link" array; if it is missing, the whole parse fails
			// the same way as a road without points.
			JSONArray innerJsonArray = vpointObj.getJSONArray(TAG_LINKS);
			for (int j = 0; j < innerJsonArray.length(); j++) {
				Link link = parseLink(innerJsonArray.getJSONObject(j));
				vpoint.linkList.add(link);
			}

		}
	}

	private Vpoint parseVpoint(JSONObject jsonObject) throws JSONException {
		return (Vpoint) JsonMapper.fromJson(jsonObject,Vpoint.class);
	}

	private Link parseLink(JSONObject jsonObject) throws JSONException {
		return (Link) JsonMapper.fromJson(jsonObject,Link.class);
	}

	private static final String TAG_LINK_POIS = "linkpois";

	/**
	 * 解析linkpois数据，如果有数据，会放进到linkPoiList里
	 */
	private void parseLinkPois(JSONObject jsonObject, StreetInfo streetInfo)
			throws JSONException {
		if (!jsonObject.has(TAG_LINK_POIS)) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray(TAG_LINK_POIS);

		for (int i = 0; i < jsonArray.length(); i++) {
			streetInfo.linkPoiList.add((LinkStreetPoi) JsonMapper.fromJson(jsonArray.getJSONObject(i),LinkStreetPoi.class));
		}

	}

	private static final String TAG_REGION = "region";
	private static final String TAG_ENTRANCE = "entrances";

	private void parseEntrances(JSONObject jsonObject, StreetInfo streetInfo)
			throws JSONException {

		if (!jsonObject.has(TAG_REGION)) {
			return;
		}
		// Moves down into the region object, so the entrance key is looked up inside it.
		jsonObject = jsonObject.getJSONObject(TAG_REGION);

		if (!jsonObject.has(TAG_ENTRANCE)) {
			return;
		}

		JSONArray jsonArray;
		jsonArray = jsonObject.getJSONArray(TAG_ENTRANCE);

		for (int i = 0; i < jsonArray.length(); i++) {
			streetInfo.entranceList.add((EntranceInfo) JsonMapper.fromJson(jsonArray.getJSONObject(i),EntranceInfo.class));
		}

	}

	/**
	 * Same key as TAG_POINTS, but read at the detail level rather than inside a road.
	 */
	private static final String TAG_PARK_POINTS = "points";

	private void parseParkPoints(JSONObject jsonObject, StreetInfo streetInfo)
			throws JSONException {

		if (!jsonObject.has(TAG_PARK_POINTS)) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray(TAG_PARK_POINTS);

		for (int i = 0; i < jsonArray.length(); i++) {
			streetInfo.parkPointList.add((Point) JsonMapper.fromJson(jsonArray.getJSONObject(i),Point.class));
		}

	}

	/**
	 * 读出返回来的json数据中的场景，然后保存到返回值中
	 */
	public static ArrayList<Scene> parseScenes(InputStream in) throws JSONException {
		// An IOException is only printed and leaves jsonStr null, so the method returns null.
		String jsonStr = null;
		try {
			jsonStr = readString(in);
		} catch (IOException e) {

			e.printStackTrace();
		}
		if(jsonStr == null){
			return null;
		}
		final String TAG_DETAIL = "detail";
		JSONObject jsonObject = new JSONObject(jsonStr);
		// A missing "detail" or "scenes" key throws JSONException to the caller instead of
		// returning null.
		jsonObject = jsonObject.getJSONObject(TAG_DETAIL);
		final String TAG_SCENES = "scenes";
		JSONArray jsonArray = jsonObject.getJSONArray(TAG_SCENES);
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		for (int i = 0; i < jsonArray.length(); i++) {
			scenes.add((Scene) JsonMapper.fromJson(jsonArray.getJSONObject(i), Scene.class));
		}
		return scenes;
	}
}
