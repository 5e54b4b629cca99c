/*
 * Turns one StreetInfo into an overlay of road strips and road-name labels around the current
 * panorama at origin (orix, oriy). For each road with at least one point, the constructor adds a
 * strip along its points. It also adds two-point connector strips from the road's first and last
 * points to every link of the Vpoints whose svid matches that end point. addRoadLabels then adds
 * bearing-rotated LabelSprites for neighbouring road points and for the current panorama's links,
 * and draw switches the blend mode around the superclass draw.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Link;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Road;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.streetviewsdk.data.Vpoint;
import com.tencent.tencentmap.streetviewsdk.overlay.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public final class RoadOverlay2 extends Overlay {

    public RoadOverlay2(StreetInfo streetInfo) {
        overLayType = 2;
        StreetInfo si = streetInfo;
        double oriX = si.orix;
        double oriY = si.oriy;

        RoadOverlay2 ro = this;
        ArrayList<Road> roadList = si.roadList;
        ArrayList<Vpoint> vpointList = si.vpointList;
        for (Road road : roadList) {
            // Roads without points are skipped because the first-point and last-point lookups
            // below would fail on an empty list.
            if (road.points.size() == 0) {
                continue;
            }
            ArrayList<RoadStrip> strips = new ArrayList<RoadStrip>();

            String svid = si.svid;
            RoadStrip strip = new RoadStrip(road.points, oriX, oriY);
            strips.add(strip);

            Point first = road.points.get(0);
            Point last = road.points.get(road.points.size() - 1);

            // Connectors are built from both ends; a single-point road gets its connectors twice,
            // since its first and last point are the same point.
            ArrayList<RoadStrip> firstxls = buildLinkRoads(si, first, vpointList);
            ArrayList<RoadStrip> lastxls = buildLinkRoads(si, last, vpointList);

            strips.addAll(firstxls);
            strips.addAll(lastxls);

            Iterator<RoadStrip> ir = strips.iterator();
            while (ir.hasNext()) {
                ro.add(ir.next());
            }
        }

        addRoadLabels(si, roadList, vpointList);
    }

    @Override
    public void draw(GL10 gl, TextureCache p2sConverter) {
        // While the strips and labels draw, source colors are treated as already multiplied by
        // alpha (GL_ONE). Afterwards blending returns to the standard SRC_ALPHA,
        // ONE_MINUS_SRC_ALPHA pair for later drawing.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl, p2sConverter);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Every Vpoint whose svid equals endPoint.svid adds one strip per link, running from endPoint
     * to the link position (a Link is added as a Point). If several Vpoints share that svid, each
     * one adds its own strips; no match yields an empty list.
     */
    private static ArrayList<RoadStrip> buildLinkRoads(StreetInfo si, Point endPoint, ArrayList<Vpoint> vpointList) {
        double oriX = si.orix;
        double oriY = si.oriy;
        ArrayList<RoadStrip> strips = new ArrayList<RoadStrip>();
        Iterator<Vpoint> i = vpointList.iterator();

        while (i.hasNext()) {
            Vpoint vpoint = i.next();
            if (vpoint.svid.equals(endPoint.svid)) {
                Iterator<Link> iv = vpoint.linkList.iterator();

                while (iv.hasNext()) {
                    Link next = iv.next();

                    ArrayList<Point> tempList = new ArrayList<Point>();
                    tempList.add(endPoint);
                    tempList.add(next);

                    String svid = si.svid;
                    RoadStrip strip = new RoadStrip(tempList, oriX, oriY);
                    strips.add(strip);
                }
            }
        }
        return strips;
    }

    private void addRoadLabels(StreetInfo streetInfo, ArrayList<Road> v, ArrayList<Vpoint> vpointList) {
        StreetInfo si = streetInfo;
        String svid = si.svid;
        double oriX = si.orix;
        double oriY = si.oriy;

        ArrayList<Road> roadList = v;
        Iterator<Road> iterator = roadList.iterator();

        while (iterator.hasNext()) {
            Road road = iterator.next();
            // For each road, labels go at its previous and next point relative to the current
            // svid; a null point means no label on that side.
            Point previousPoint = road.getPrevPoint(svid);
            if (previousPoint != null)
                addLabel(road.name, oriX, oriY, previousPoint.x, previousPoint.y);
            Point nextPoint = road.getNextPoint(svid);
            if (nextPoint != null)
                addLabel(road.name, oriX, oriY, nextPoint.x, nextPoint.y);
        }

        Iterator<Vpoint> vpiterator = vpointList.iterator();

        while (vpiterator.hasNext()) {
            Vpoint vpoint = vpiterator.next();
            // Only the links of Vpoints belonging to the current panorama get labels.
            if (vpoint.svid.equals(svid)) {
                Iterator<Link> linkIterator = vpoint.linkList.iterator();

                while (linkIterator.hasNext()) {
                    Link link = linkIterator.next();
                    String roadId = link.rdid;
                    // The "na" placeholder stays when no road id matches rdid, and addLabel then
                    // skips it, so an unmatched link gets no label; with duplicate ids the first
                    // matching road's name wins because of the break.
                    String roadName = "na";
                    {
                        Iterator<Road> roadIterator = roadList.iterator();

                        while (roadIterator.hasNext()) {
                            Road road = roadIterator.next();
                            if (road.id.equals(roadId)) {
                                roadName = road.name;
                                break;
                            }
                        }
                    }
                    addLabel(roadName, oriX, oriY, link.x, link.y);
                }
            }
        }

    }

    private void addLabel(String text, double oriX, double oriY, double pointX,
                          double pointY) {
        // Blank text and "na" in any letter case produce no sprite, which also keeps LabelSprite
        // from receiving empty text; its rendering needs at least one character.
        if (StringUtils.isBlank(text) || text.equalsIgnoreCase("na"))
            return;

        // The bearing from the origin to the point becomes the angle LabelSprite uses for its
        // Y-axis rotation.
        float rotation = (float) GeometryUtil.bearingDegrees(oriX, oriY, pointX, pointY);
        LabelSprite ls = new LabelSprite(text, rotation);
        add(ls);
    }
}
