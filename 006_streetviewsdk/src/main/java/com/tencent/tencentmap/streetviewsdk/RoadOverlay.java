package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Link;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Road;
import com.tencent.tencentmap.streetviewsdk.data.Vpoint;
import com.tencent.tencentmap.streetviewsdk.overlay.Overlay;

import java.util.ArrayList;

/**
 * Arrows to the previous and next points of each road, plus the links of the Vpoint matching svid.
 */
public final class RoadOverlay extends Overlay {

    public interface OnItemSelectListener {
        void onSelect(int index);
    }

    /**
     * Arrow headings are computed once here. Selection looks the road point up again with the
     * index it is given, instead of reusing the point found here.
     */
    public RoadOverlay(final String svid, final int zoom, ArrayList<Road> roadList, ArrayList<Vpoint> linkList) {
        this.overLayType = 1;
        for (final Road road : roadList) {
            Point informationAssistedPoint = road.getPrevPoint(svid);
            if (informationAssistedPoint != null) {
                addPoint(new OnItemSelectListener() {
                    @Override
                    public final void onSelect(int firstIndex) {
                        StreetViewController2.getInstance().onPointSelected(road.getPrevPoint(svid, firstIndex));
                    }
                }, computeHeading(informationAssistedPoint.x, informationAssistedPoint.y), zoom);
            }
            informationAssistedPoint = road.getNextPoint(svid);
            if (informationAssistedPoint != null) {
                addPoint(new OnItemSelectListener() {
                    @Override
                    public final void onSelect(int firstIndex) {
                        StreetViewController2.getInstance().onPointSelected(road.getNextPoint(svid, firstIndex));
                    }
                }, computeHeading(informationAssistedPoint.x, informationAssistedPoint.y), zoom);
            }
        }
        for (Vpoint vpoint : linkList) {
            // Only entries for this svid add links, and every matching entry adds its own.
            if (vpoint.svid.equals(svid)) {
                for (final Link link : vpoint.linkList) {
                    addPoint(new OnItemSelectListener() {
                        @Override
                        public final void onSelect(int firstIndex) {
                            StreetViewController2.getInstance().onPointSelected(link);
                        }
                    }, computeHeading(link.x, link.y), zoom);
                }
            }
        }
    }

	/**
	 * The park points' arrows: a class of its own, as OverlayManager keeps one overlay per class
	 * and the road arrows are already there.
	 */
	public static final class ParkOverlay extends Overlay {
		public ParkOverlay(ArrayList<Point> points) {

			// Null points and points with a blank svid get no arrow.
			for(final Point p : points) {
				if(null != p && !StringUtils.isBlank(p.svid)) {
					double x = p.x;
					double y = p.y;
					// The heading is measured from the current street's origin to this point.
					float heading = computeHeading(x, y);

					StreetArrow sa = new StreetArrow(new OnItemSelectListener() {

						@Override
						public void onSelect(int selIndex) {
							Point point = new Point();
							point.x = p.x;
							point.y = p.y;
							point.svid = p.svid;
							StreetViewController2.getInstance().onPointSelected(point);
						}

					}, heading, 1);
					this.add(sa);
				}
			}
		}
	}

    private StreetArrow addPoint(OnItemSelectListener listener, float heading, int zoom) {
        StreetArrow item = new StreetArrow(listener, heading, zoom);
        add(item);
        return item;
    }

    /**
     * Heading from the session's current orix/oriy to (x, y), read fresh on each call.
     */
    private static float computeHeading(double x, double y) {
        return (float) GeometryUtil.bearingDegrees(StreetViewController2.getInstance().getCurrentInfo().orix, StreetViewController2.getInstance().getCurrentInfo().oriy, x, y);
    }
}
