/*
 * Describes one panorama: its id, Mercator position, type, image layers and heading, plus the
 * roads, vpoints, POIs, entrances, park points and linked POIs around it. Road name and width come
 * from searching roadList for the road whose points include this panorama's own svid.
 */
package com.tencent.tencentmap.streetviewsdk.data;

import com.tencent.tencentmap.streetviewsdk.StringUtils;

import java.util.ArrayList;

public class StreetInfo extends Pojo {
	public String svid;
	public double x;// 墨卡托x坐标
	public double y;// 墨卡托y坐标
	public double orix;// 初始墨卡托x坐标
	public double oriy;// 初始墨卡托y坐标
	public String type;// 室内：indoor，正常街景为 street,
						// 公园：park
	public static final String STREET_TYPE_NORMAL = "street";
	public static final String STREET_TYPE_INDOOR = "indoor";
	public static final String STREET_TYPE_PARK = "park";
	public static final String STREET_TYPE_POINT = "point";
	public String mode;// 街景图片放置方式
	public int proj_type;// 投影类型 =1，那么是中心透视点，否则是中心圆柱点
	public String mlevel0;// index图层
	public String mlevel1;// 细节图层
	public String mclevel0;// index图层
	public String mclevel1;// 细节图层
	public int mln;
	public int mcln;
	public float dir;// 基于正北的方向角。 正数，从0度开始，顺时针。 currentdir
	public ArrayList<Road> roadList = new ArrayList<Road>();
	public ArrayList<Vpoint> vpointList = new ArrayList<Vpoint>();
	public ArrayList<Poi> poiList = new ArrayList<Poi>();
	public String quit_svid = "";// 外部点全景点id为空表示外部点是地理位置点，否则是全视角点
	/*
	 * 景区id
	 */
	public String scenic_id;
	/*
	 * 景区名称
	 */
	public String scenic_name = "";
	/*
	 * 室内街景中外拍点与width相交处的直线与正北方向的夹角坐标系
	 */
	public float best_dir = -1f;
	/*
	 * 室内街景中外拍点成像在mapview中点与室内街景中外拍点的连线与水平线的夹角,是右上为正,左下为负
	 */
	public float best_pitch = 0;
	/*
	 * 室内街景前进步数
	 */
	public int forward_step;
	/*
	 * 室内点入户点添加字段
	 */
	public ArrayList<EntranceInfo> entranceList = new ArrayList<EntranceInfo>();
	/*
	 * 公园添加字段
	 */
	public ArrayList<Point> parkPointList = new ArrayList<Point>();
	/*
	 * linkstreet的poi点列表
	 */
	public ArrayList<LinkStreetPoi> linkPoiList = new ArrayList<LinkStreetPoi>();

	/**
	 * Scans roads in list order while holding the roadList lock. It returns the first road that
	 * has a point with this svid, so a svid found on two roads resolves to the earlier one.
	 * Returns null if no road has it.
	 */
	private Road findRoad(String sid) {
		synchronized (roadList) {
			for (Road r : roadList) {
				for (Point p : r.points) {
					if (p.svid.equals(sid))
						return r;
				}
			}
			return null;
		}
	}

	private Road getCurrentRoad() {
		return findRoad(this.svid);
	}

	/**
	 * 获取当前点所在道路的名称
	 * 
	 * @return
	 */
	public final String getRoadName() {
		Road r = getCurrentRoad();
		if (r == null)
			return "";
		return r.name;
	}

	/**
	 * Falls back to a width of 2 when this svid lies on no road, while getRoadName falls back to
	 * an empty string.
	 */
	public final float getRoadWidth(){
	    Road r = getCurrentRoad();
        if (r == null)
            return 2;
        return r.width;
	}
	
	/**
	 * Returns true exactly when scenic_id has non-blank content as judged by StringUtils.isBlank.
	 */
	public  final boolean isScenicInvalid() {
		return !StringUtils.isBlank(scenic_id);
	}

	public final boolean isNormalType() {
		// type must be set before this is called, since equals is invoked on it.
		return this.type.equals(STREET_TYPE_NORMAL);
	}

	/**
	 * Entrances only count for the street type; indoor, park or point panoramas report none even
	 * with a filled list.
	 */
	public final boolean hasEntrances(){
		return isNormalType() && !entranceList.isEmpty();
	}
	public final boolean hasLinkPois(){
		return !linkPoiList.isEmpty();
	}
	public final boolean hasParkPoints() {
		return !this.parkPointList.isEmpty();
	}
}
