/*
 * Holds one road as an ordered list of points and steps along it by panorama id. getNextPoint and
 * getPrevPoint find the current point with findPoint, then move by a step count, clamping to the
 * road's last or first point. Both treat a point's order field as its index in points, so that
 * list must stay in order.
 */
package com.tencent.tencentmap.streetviewsdk.data;

import java.util.ArrayList;

public class Road extends Pojo {
	/*
	 * road id
	 */
	public String id;
	public int width;// 凹凸点对应的道路宽度值
	public int valid;//可否进入室内街景 0:不可以  1:可以
	public String name;// 凹凸点对应的道路名
	public ArrayList<Point> points = new ArrayList<Point>();
	public static final String NON_ROAD_NAME = "na";// 不区分道路或者不区分道路名称

	/**
	 * 获取下一个点
	 * 
	 * @param currentid
	 * @return 下一个点，如果当前点已是道路终点或未找到，返回null
	 */
	public final Point getNextPoint(String currentid) {
		return getNextPoint(currentid, 1);
	}

	public final Point getNextPoint(String currentid, final int step) {
		final Point cp = findPoint(currentid);
		if (cp == null) {
			return null;
		}
		// Example: five points, current order 3, step 3. Target 6 is past the end, but 4 < 5, so
		// points[4] is returned. At order 4 the result is null.
		int target = cp.order + step;// 将要转向的点位
		int size = points.size();
		if (target < size) {
			// 目标点位还在当前线路中
			return points.get(target);
		} else if (cp.order + 1 < size) {// 当前点还不是顶点
			return points.get(size - 1);
		} else {
			return null;
		}
	}

	/**
	 * 获取上一个点
	 * 
	 * @param currentid
	 * @return 上一个点，如果当前点已是道路起点或未找到，返回null
	 */
	public final Point getPrevPoint(String currentid) {
		return getPrevPoint(currentid, 1);
	}

	public final Point getPrevPoint(String currentid, final int step) {
		final Point cp = findPoint(currentid);
		if (cp == null) {
			return null;
		}
		// Example: order 2, step 5 gives target -3, so points[0] is returned. A target of exactly
		// 0 also reaches points.get(0). A current order of 0 gives null.
		int target = cp.order - step;// 将要转向的点位
		if (target > 0) {
			// 目标点位还在当前线路中
			return points.get(target);
		} else if (cp.order > 0) {// 当前点还不是顶点
			return points.get(0);
		} else {
			return null;
		}
	}

	/*
	 * 只在本类中使用，按svid查找点
	 */
	private Point findPoint(String svid) {
		// Linear scan that returns the first point whose svid matches, or null when none does.
		Point _p = null;
		for (Point p : points) {
			_p = p;
			if (_p.svid.equals(svid)) {
				return _p;
			}
		}
		return null;
	}
}
