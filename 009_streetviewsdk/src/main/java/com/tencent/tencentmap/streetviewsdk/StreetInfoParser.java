/*
 * Turns a GBK-encoded JSON response into a StreetInfo tree or a list of Scene objects, all read
 * from under a top-level "detail" object. The flat fields of "basic" fill StreetInfo through
 * JsonBeanBinder, and each optional section (pois, roads, vpoints, linkpois, region.entrances,
 * points) is appended to the matching StreetInfo list. JsonBeanBinder fills only scalar fields, so
 * the nested arrays inside roads and vpoints are parsed here and attached to each bean by hand.
 * parse() turns every JSON or read failure into null, while parseScenes() lets JSONException reach
 * its caller.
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

public class StreetInfoParser {
	public Pojo parse(InputStream is) {
		return parseDetail(is);
	}

	/**
	 * Returns null for a null stream, malformed JSON, a missing "detail" or "basic" object, or
	 * a read error.
	 */
	private Pojo parseDetail(InputStream is) {
		StreetInfo streetInfo = new StreetInfo();
		try {
			String text = readText(is);
			if (text == null) {
				return null;
			}
			JSONObject jsonObject = new JSONObject(text).getJSONObject("detail");

			if (!fillInfo(jsonObject, streetInfo)) {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return streetInfo;
	}

	/**
	 * The bytes are decoded as GBK. A null stream yields null rather than an exception, which both
	 * callers treat as a failed parse.
	 */
	private static String readText(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		byte[] bytes = IoUtils.readAll(is);
		String text = new String(bytes, "gbk");
		return text;
	}

	/**
	 * Only "basic" is required, and its absence throws so that the whole parse becomes null. The
	 * other sections are appended in a fixed order to lists that must already exist on streetInfo.
	 * The method either returns true or throws; it never returns false.
	 */
	private boolean fillInfo(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		JSONObject basic = jsonObject.getJSONObject("basic");
		JsonBeanBinder.fill(basic, streetInfo);

		addPois(jsonObject, streetInfo);
		addRoads(jsonObject, streetInfo);
		addVpoints(jsonObject, streetInfo);
		addLinkPois(jsonObject, streetInfo);
		addEntrances(jsonObject, streetInfo);
		addParkPoints(jsonObject, streetInfo);
		return true;
	}

	private void addPois(JSONObject root, StreetInfo streetInfo) throws JSONException {
		if (!root.has("pois")) {
			return;
		}
		JSONArray jsonArray = root.getJSONArray("pois");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject poi = jsonArray.getJSONObject(i);
			// Each element becomes a Poi filled only from its scalar JSON values.
			streetInfo.poiList.add((Poi) JsonBeanBinder.create(poi, Poi.class));
		}
	}

	private void addRoads(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		if (!jsonObject.has("roads")) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("roads");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonRoad = jsonArray.getJSONObject(i);
			Road road = parseRoad(jsonRoad);
			streetInfo.roadList.add(road);

			// The enclosing "roads" key is optional, but every road must carry a "points" array. A
			// road without one throws and discards the whole result.
			JSONArray jsonPoint = jsonRoad.getJSONArray("points");
			for (int j = 0; j < jsonPoint.length(); ++j) {
				JSONObject jsonObject2 = jsonPoint.getJSONObject(j);
				Point point = parsePoint(jsonObject2);
				road.points.add(point);
			}
		}
	}

	private Road parseRoad(JSONObject jsonObject) throws JSONException {
		return (Road) JsonBeanBinder.create(jsonObject, Road.class);
	}

	private Point parsePoint(JSONObject jsonObject) throws JSONException {
		return (Point) JsonBeanBinder.create(jsonObject, Point.class);
	}

	private void addVpoints(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		if (!jsonObject.has("vpoints")) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("vpoints");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonVpoint = jsonArray.getJSONObject(i);
			Vpoint vpoint = parseVpoint(jsonVpoint);
			streetInfo.vpointList.add(vpoint);

			// Every vpoint must have a "link" array. A missing one throws, so a single incomplete
			// vpoint fails the entire parse.
			JSONArray jsonLinks = jsonVpoint.getJSONArray("link");
			for (int j = 0; j < jsonLinks.length(); ++j) {
				JSONObject jsonObject2 = jsonLinks.getJSONObject(j);
				Link link2 = parseLink(jsonObject2);
				vpoint.linkList.add(link2);
			}
		}
	}

	private Vpoint parseVpoint(JSONObject jsonObject) throws JSONException {
		return (Vpoint) JsonBeanBinder.create(jsonObject, Vpoint.class);
	}

	private Link parseLink(JSONObject jsonObject) throws JSONException {
		return (Link) JsonBeanBinder.create(jsonObject, Link.class);
	}

	private void addLinkPois(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		if (!jsonObject.has("linkpois")) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("linkpois");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonLinkPois = jsonArray.getJSONObject(i);
			streetInfo.linkPoiList.add((LinkStreetPoi) JsonBeanBinder.create(jsonLinkPois, LinkStreetPoi.class));
		}
	}

	private void addEntrances(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		if (!jsonObject.has("region")) {
			return;
		}
		// Entrances sit one level deeper, inside "region". A missing region or entrances key
		// leaves entranceList unchanged.
		jsonObject = jsonObject.getJSONObject("region");
		if (!jsonObject.has("entrances")) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("entrances");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonEntrances = jsonArray.getJSONObject(i);
			streetInfo.entranceList.add((EntranceInfo) JsonBeanBinder.create(jsonEntrances, EntranceInfo.class));
		}
	}

	private void addParkPoints(JSONObject jsonObject, StreetInfo streetInfo) throws JSONException {
		// Park points come from the "points" array directly under "detail", not from the per-road
		// "points" handled in addRoads, and they reuse the Point bean.
		if (!jsonObject.has("points")) {
			return;
		}
		JSONArray jsonArray = jsonObject.getJSONArray("points");
		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonParkPoints = jsonArray.getJSONObject(i);
			streetInfo.parkPointList.add((Point) JsonBeanBinder.create(jsonParkPoints, Point.class));
		}
	}

	/**
	 * Returns null only for a null stream or a read error. Malformed JSON or a missing "detail" or
	 * "scenes" throws JSONException to the caller. An empty scenes array gives an empty list.
	 */
	public static ArrayList<Scene> parseScenes(InputStream is) throws JSONException {
		String scenesJson = null;
		try {
			scenesJson = readText(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (scenesJson == null) {
			return null;
		}
		JSONObject jsonObject = new JSONObject(scenesJson);
		jsonObject = jsonObject.getJSONObject("detail");

		JSONArray scenes = jsonObject.getJSONArray("scenes");
		ArrayList<Scene> scenelist = new ArrayList<Scene>();
		for (int i = 0; i < scenes.length(); ++i) {
			JSONObject jsonObject2 = scenes.getJSONObject(i);
			Scene scene = (Scene) JsonBeanBinder.create(jsonObject2, Scene.class);
			scenelist.add(scene);
		}
		return scenelist;
	}
}
