/*
 * Turns street-info and scene-list JSON into data objects. parse reads the whole stream as GBK
 * text and descends to "detail". It fills the basic fields through LinkedCache.fillFromJson, then
 * runs each section parser in turn, and every parser appends to one list on the StreetInfo. Each
 * array element is converted by LinkedCache.parseObject into the named class and cast back here.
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

public final class StreetInfoParser {
	/**
	 * Returns null for a null stream or for any JSONException; optional sections that are absent
	 * from "detail" leave their lists untouched.
	 */
	public Pojo parse(InputStream input){
		StreetInfo pojo = new StreetInfo();
		JSONObject root;
		try {
			String json = readText(input);
			if(json == null){
				return null;
			}
			root = new JSONObject(json);
			// "detail" and "basic" are required, because getJSONObject throws when either is
			// missing, which makes parse return null.
			JSONObject detail = root.getJSONObject("detail");
			JSONObject basic = detail.getJSONObject("basic");
			LinkedCache.fillFromJson(basic, pojo);
			parsePois(detail, pojo);
			parseRoads(detail, pojo);
			parseVpoints(detail, pojo);
			parseLinkPois(detail, pojo);
			parseEntrances(detail, pojo);
			parseParkPoints(detail, pojo);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pojo;
	}

	/**
	 * Reads the whole stream and decodes it as GBK. A null stream yields null, which both callers
	 * treat as no data.
	 */
	private static String readText(InputStream input) throws IOException {
		if(input == null){
			return null;
		}
		byte[] xmBytes = LinkedCache.readAll(input);
		String text = new String(xmBytes, "gbk");
		return text;
	}

	/**
	 * Appends one Poi per "pois" element in array order. An absent key adds nothing, but a present
	 * value that is not an array throws JSONException.
	 */
	private static void parsePois(JSONObject detail, StreetInfo info)throws JSONException {
		if (!detail.has("pois")) {
			return;
		}
		JSONArray jsonArray = detail.getJSONArray("pois");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Poi poi = (Poi)LinkedCache.parseObject(jsonObject, Poi.class);
			info.poiList.add(poi);
		}
	}

	/**
	 * Every road element must carry its own "points" array, or the whole parse fails. Points
	 * attach to their road, so two roads with three points each give two roadList entries holding
	 * three points apiece.
	 */
	private void parseRoads(JSONObject detail, StreetInfo info)throws JSONException {
		if(! detail.has("roads")){
			return;
		}
		JSONArray jsonArray = detail.getJSONArray("roads");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Road road = (Road)LinkedCache.parseObject(jsonObject, Road.class);
			info.roadList.add(road);
			JSONArray ptArray = jsonObject.getJSONArray("points");
			for (int j = 0; j < ptArray.length(); j++) {
				JSONObject ptObject = ptArray.getJSONObject(j);
				Point pt = (Point)LinkedCache.parseObject(ptObject, Point.class);
				road.points.add(pt);
			}
		}
	}

	/**
	 * Each vpoint likewise needs a "link" array; its links go into that vpoint's linkList, not
	 * into the StreetInfo.
	 */
	private void parseVpoints(JSONObject detail, StreetInfo info)throws JSONException {
		if(! detail.has("vpoints")){
			return;
		}
		JSONArray jsonArray = detail.getJSONArray("vpoints");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Vpoint vPoint = (Vpoint)LinkedCache.parseObject(jsonObject, Vpoint.class);
			info.vpointList.add(vPoint);
			JSONArray linkArray = jsonObject.getJSONArray("link");
			for(int j = 0; j < linkArray.length(); j ++){
				JSONObject linkObject = linkArray.getJSONObject(j);
				Link link = (Link)LinkedCache.parseObject(linkObject, Link.class);
				vPoint.linkList.add(link);
			}
		}
	}

	private static void parseLinkPois(JSONObject detail, StreetInfo info)throws JSONException {
		if(! detail.has("linkpois")){
			return;
		}
		JSONArray jsonArray = detail.getJSONArray("linkpois");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			LinkStreetPoi poi = (LinkStreetPoi)LinkedCache.parseObject(jsonObject, LinkStreetPoi.class);
			info.linkPoiList.add(poi);
		}
	}
	
	/**
	 * Entrances sit one level deeper, under "region", and a missing "region" or "entrances" key
	 * means no entrances and no error.
	 */
	private static void parseEntrances(JSONObject detail, StreetInfo info)throws JSONException{
		if(! detail.has("region")){
			return;
		}
		JSONObject region = detail.getJSONObject("region");
		if(! region.has("entrances")){
			return;
		}
		JSONArray jsonArray = region.getJSONArray("entrances");
		for(int i = 0; i < jsonArray.length(); i ++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			EntranceInfo entrance = (EntranceInfo) LinkedCache.parseObject(jsonObject,
					EntranceInfo.class);
			info.entranceList.add(entrance);
		}
	}
	
	
	/**
	 * The "points" array directly under "detail" fills parkPointList, and it is separate from the
	 * per-road arrays that parseRoads reads.
	 */
	private static void parseParkPoints(JSONObject detail, StreetInfo info)throws JSONException{
		if(! detail.has("points")){
			return;
		}
		JSONArray jsonArray = detail.getJSONArray("points");
		for(int i = 0; i < jsonArray.length(); i ++){
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Point point = (Point) LinkedCache.parseObject(jsonObject,
					Point.class);
			info.parkPointList.add(point);
		}
	}
	
	/**
	 * Unlike parse, this method lets JSON errors reach the caller, and "detail" must contain
	 * "scenes". A read failure is printed and returns null, because json stays null.
	 */
	public static ArrayList<Scene> parseScenes(InputStream input) throws JSONException{
		String json = null;
		try {
			json = readText(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(json == null){
			return null;
		}
		JSONObject root = new JSONObject(json);
		JSONObject detail = root.getJSONObject("detail");
		JSONArray scenes = detail.getJSONArray("scenes");
		ArrayList<Scene> sceneList = new ArrayList<Scene>();
		for(int i = 0 ; i < scenes.length(); i ++){
			JSONObject sceneJson = scenes.getJSONObject(i);
			Scene scene = (Scene) LinkedCache.parseObject(sceneJson, Scene.class);
			sceneList.add(scene);
		}
		return sceneList;
	}
}
