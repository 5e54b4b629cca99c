package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Point;

import java.util.ArrayList;

public final class RoadOverlay extends BaseOverlay{

	public RoadOverlay(ArrayList<Point> points) {

		// Null points and points with a blank svid get no arrow.
		for(final Point p : points) {
			if(null != p && !LinkedCache.CacheNode.isBlank(p.svid)) {
				double x = p.x;
				double y = p.y;
				// Distance is measured from the current street's origin to this point.
				float distance = (float)GeoMath.distance(SessionManager.getInstance().getCurrentStreet().orix, SessionManager.getInstance().getCurrentStreet().oriy, x, y);

				StreetArrow sa = new StreetArrow(new SelectableItem.OnItemSelectListener() {

					@Override
					public void onSelect(int selIndex) {
						Point point = new Point();
						point.x = p.x;
						point.y = p.y;
						point.svid = p.svid;
						SessionManager.getInstance().gotoPoint(point);
					}

				}, distance, 1);
				this.add(sa);
			}
		}
	}
}
