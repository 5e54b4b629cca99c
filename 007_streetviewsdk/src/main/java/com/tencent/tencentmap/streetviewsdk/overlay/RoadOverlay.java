/*
 * Builds the road layer for one scene from a StreetInfo. Each non-empty road becomes a curve, plus
 * short two-point link curves from both of its ends to linked points. Road-name labels are placed
 * at bearings measured from the scene origin. The constructor does all the building, adding curves
 * first and then labels to the inherited item collection. draw only wraps the inherited drawing in
 * a blend-mode switch.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.StringUtils;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.data.Link;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Road;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.streetviewsdk.data.Vpoint;
import com.tencent.tencentmap.streetviewsdk.overlay.model.RoadCurve;
import com.tencent.tencentmap.streetviewsdk.overlay.model.RoadNameLabel;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RoadOverlay extends Overlay {

	public RoadOverlay(StreetInfo streetInfo) {
		ArrayList<Road> roadList = streetInfo.roadList;
		ArrayList<Vpoint> vPointList = streetInfo.vpointList;
		addRoadModels(streetInfo, roadList, vPointList);
		addRoadLabels(streetInfo, roadList, vPointList);
	}

	/**
	 * 道路和标签透明时要使用不同的方法来计算混合值.
	 */
	@Override
	public void draw(GL10 gl, TextureCache textureCache) {
		// Premultiplied-alpha blending, where source colour is added as is and the destination is
		// scaled by one minus source alpha; afterwards the standard SRC_ALPHA mode is restored,
		// which later overlays rely on.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl, textureCache);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * 添加道路实体
	 */
	private void addRoadModels(StreetInfo streetInfo, ArrayList<Road> roadList, ArrayList<Vpoint> vPointList) {
		for (Road road : roadList) {
			// Empty roads are skipped because buildRoadModels reads the first and last point
			// unconditionally.
			if (road.points.size() == 0) {
				continue;
			}
			ArrayList<RoadCurve> roadModelList = buildRoadModels(streetInfo, road, vPointList, roadList);
			for (RoadCurve rm : roadModelList) {
				add(rm);
			}
		}
	}

	/**
	 * 获取一条完整的道路, 包括道路本身和其两端延伸到其他道路的link线
	 */
	private ArrayList<RoadCurve> buildRoadModels(StreetInfo streetInfo, Road road, ArrayList<Vpoint> vPointList,
			ArrayList<Road> roadList) {
		ArrayList<RoadCurve> roadModelList = new ArrayList<RoadCurve>();
		RoadCurve roadCurve = new RoadCurve(streetInfo.svid, road.points, streetInfo.orix, streetInfo.oriy);
		roadModelList.add(roadCurve);
		// For a one-point road, front and back are the same point, so its links are built twice.
		Point frontPoint = road.points.get(0);
		Point backPoint = road.points.get(road.points.size() - 1);
		ArrayList<RoadCurve> linkFronts = buildLinkModels(streetInfo, frontPoint ,vPointList, roadList );
		ArrayList<RoadCurve> linkBacks = buildLinkModels(streetInfo,backPoint ,vPointList, roadList );
		roadModelList.addAll(linkFronts);
		roadModelList.addAll(linkBacks);
		return roadModelList;
	}

	private ArrayList<RoadCurve>  buildLinkModels(StreetInfo streetInfo, Point roadPoint, ArrayList<Vpoint> vPointList,
			ArrayList<Road> roadList) {
		ArrayList<RoadCurve > linkedList  = new ArrayList<RoadCurve> ();
		for (Vpoint vpoint : vPointList) {
			// Only vpoints whose svid matches the road end's svid contribute; each of their links
			// becomes a straight two-point curve from the road end to the link, which is possible
			// because a Link is stored as a Point.
			if(!vpoint.svid.equals( roadPoint.svid)){
				continue;
			}
			for (Link link : vpoint.linkList) {

				ArrayList<Point> roadPointList = new ArrayList<Point>();
				roadPointList.add(roadPoint);
				roadPointList.add(link);
				// Every curve, link or road, is built relative to the scene origin orix/oriy, not
				// the road's own points.
				RoadCurve rm = new RoadCurve(streetInfo.svid, roadPointList, streetInfo.orix, streetInfo.oriy);
				linkedList.add(rm);
			}
		}
		return linkedList;
	}

	/**
	 * 添加道路标签
	 */
	private void addRoadLabels(StreetInfo streetInfo, ArrayList<Road> roadList, ArrayList<Vpoint> vPointList) {
		String curSvid = streetInfo.svid;
		double ox = streetInfo.orix;
		double oy = streetInfo.oriy;
		for (Road road : roadList) {
			// A road can yield up to two labels, one for each neighbouring point that getNextPoint
			// and getPrevPoint return for the current scene.
			Point front = road.getNextPoint(curSvid);
			if (front != null) {
				addRoadLabel(road.name, ox, oy, front.x, front.y);
			}
			Point back = road.getPrevPoint(curSvid);
			if (back != null) {
				addRoadLabel(road.name, ox, oy, back.x, back.y);
			}
		}
		// Links leaving the current scene are labelled with the name of the road whose id equals
		// link.rdid.
		for (Vpoint vp : vPointList) {
			if (!vp.svid.equals(curSvid)) {
				continue;
			}
			for (Link link : vp.linkList) {
				String roadName = findRoadName(link.rdid, roadList);
				addRoadLabel(roadName, ox, oy, link.x, link.y);
			}
		}
	}

	/**
	 * 添加道路标签
	 */
	private void addRoadLabel(String roadName, double ox, double oy, double tx, double ty) {
		// Empty names and the "na" placeholder, compared case-insensitively, produce no label;
		// because findRoadName returns "na" for unknown ids, links to unknown roads stay
		// unlabelled.
		if (StringUtils.isEmpty(roadName) || roadName.equalsIgnoreCase("na")) {
			return;
		}
		// The label angle is the bearing in degrees from the scene origin to the target point.
		float angle = (float) GeometryUtil.bearingDegrees(ox, oy, tx, ty);
		add(new RoadNameLabel(roadName, angle));
	}

	/**
	 * 根据道路的ID查找道路名称
	 */
	private String findRoadName(String roadId, ArrayList<Road> roadList) {
		for (Road road : roadList) {
			if (!road.id.equals(roadId)) {
				continue;
			}
			return road.name;
		}
		// Returned when no road id matches, and treated by addRoadLabel as having no name.
		return "na";
	}

}
