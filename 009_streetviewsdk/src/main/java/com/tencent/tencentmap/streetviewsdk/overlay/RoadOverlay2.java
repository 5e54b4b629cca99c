/*
 * Builds the road layer for one street view scene from its StreetInfo: a line for each road,
 * connector lines from road ends to linked points at matching junctions, and name labels placed by
 * bearing from the scene origin. Everything is built once in the constructor and stored through
 * the inherited add, so a new scene needs a new instance. draw only wraps the inherited drawing
 * with a premultiplied-alpha blend mode.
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
import com.tencent.tencentmap.streetviewsdk.overlay.model.TextOverlay;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RoadOverlay2 extends Overlay {
    public RoadOverlay2(StreetInfo streetInfo) {
        // Type 2 is the group that OverlayManager.setType2Visible controls.
        overLayType = 2;
        ArrayList<Road> roadList = streetInfo.roadList;
        ArrayList<Vpoint> vpointList = streetInfo.vpointList;
        // Road segments are added before the name labels.
        addRoadSegments(streetInfo, roadList, vpointList);
        addRoadNameLabels(streetInfo, roadList, vpointList);
    }

    @Override
    public void draw(GL10 gl, TextureCache cache) {
        // A GL_ONE source factor treats colours as already multiplied by alpha; the standard
        // GL_SRC_ALPHA mode is restored afterwards so later overlays blend as usual.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl, cache);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void addRoadSegments(final StreetInfo streetInfo, final ArrayList<Road> roadList, ArrayList<Vpoint> vpointList) {
        for (Road road : roadList) {
            // Roads without points are skipped, because get(0) below would throw on them.
            if (road.points.size() == 0) {
                continue;
            }
            //计算道路段overlay列表
            ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> segmentOverlays
                    = buildRoadSegments(streetInfo, road, vpointList, roadList);
            for (com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay segment : segmentOverlays) {
                add(segment);
            }
        }

    }

    private ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay>
    buildRoadSegments(final StreetInfo streetInfo, final Road road, ArrayList<Vpoint> vpointList, ArrayList<Road> roadList) {
        ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> roadOverlayList = new ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay>();
        //代表道路本身的线段，即road对象中的点列
        com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay roadOverlay =
                new com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay(streetInfo.svid, road.points, streetInfo.orix, streetInfo.oriy);
        roadOverlayList.add(roadOverlay);
        // Only the two end points are matched against junctions; for a one-point road A and B are
        // the same point, so its connectors are built twice.
        Point pointA = road.points.get(0);
        Point pointB = road.points.get(road.points.size() - 1);
        //计算点A相关的道路分段
        ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> pointAOverlays = buildVpointSegments(streetInfo, pointA, vpointList, roadList);
        //计算点B相关的道路分段
        ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> pointBOverlays = buildVpointSegments(streetInfo, pointB, vpointList, roadList);
        roadOverlayList.addAll(pointAOverlays);
        roadOverlayList.addAll(pointBOverlays);
        return roadOverlayList;
    }

    private ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> buildVpointSegments(final StreetInfo streetInfo, final Point point, ArrayList<Vpoint> vpointList, ArrayList<Road> roadList) {
        ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay> roadOverlays = new ArrayList<com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay>();
        for (Vpoint vpoint : vpointList) {
            // A junction belongs to this end point when their scene ids are equal, so vpoint.svid
            // must be non-null.
            if (!vpoint.svid.equals(point.svid)) {
                continue;
            }
            //point点与vpoint点重合了，把根据该vpoint点就可以绘制出分路的道路了
            for (Link link : vpoint.linkList) {
                //将分路的起点和终点换成一个数组
                ArrayList<Point> pointList = new ArrayList<Point>();
                pointList.add(point);
                // Each connector is a two-point line from the road end to the linked point; Link
                // is stored here as a Point.
                pointList.add(link);
                //计算分路的RoadOverlay对象
                com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay roadOverlay =
                        new com.tencent.tencentmap.streetviewsdk.overlay.model.RoadOverlay(streetInfo.svid, pointList, streetInfo.orix, streetInfo.oriy);
                roadOverlays.add(roadOverlay);
            }
        }
        return roadOverlays;

    }

    private void addRoadNameLabels(StreetInfo streetInfo, ArrayList<Road> roadList, ArrayList<Vpoint> vpointList) {
        String svid = streetInfo.svid;
        double orix = streetInfo.orix;
        double oriy = streetInfo.oriy;
        for (Road road : roadList) {
            // A road can get two labels, one toward the next point and one toward the previous
            // point around the current scene.
            Point nextPoint = road.getNextPoint(svid);
            if (nextPoint != null) {
                addNameLabel(road.name, orix, oriy, nextPoint.x, nextPoint.y);
            }
            Point prevPoint = road.getPrevPoint(svid);
            if (prevPoint != null) {
                addNameLabel(road.name, orix, oriy, prevPoint.x, prevPoint.y);
            }
        }
        for (Vpoint vpoint : vpointList) {
            if (!vpoint.svid.equals(svid)) {
                continue;
            }
            for (Link link : vpoint.linkList) {
                // Junction links are labelled with the name of the road whose id matches
                // link.rdid.
                addNameLabel(findRoadName(link.rdid, roadList), orix, oriy, link.x, link.y);
            }
        }
    }

    private void addNameLabel(String name, double orix, double oriy, double targetX, double targetY) {
        // findRoadName returns "na" when no road id matches, so links to unknown roads produce no
        // label; empty names are skipped as well.
        if (StringUtils.isEmpty(name) || name.equalsIgnoreCase("na")) {
            return;
        }
        // The label direction is the bearing in degrees from the scene origin to the target point.
        float bearing = (float) GeometryUtil.bearingDegrees(orix, oriy, targetX, targetY);
        add(new TextOverlay(name, bearing));
    }

    private String findRoadName(String rdid, ArrayList<Road> roadList) {
        for (Road road : roadList) {
            if (road.id.equals(rdid)) {
                // The first road with a matching id wins if ids repeat.
                return road.name;
            }
        }
        return "na";
    }
}
