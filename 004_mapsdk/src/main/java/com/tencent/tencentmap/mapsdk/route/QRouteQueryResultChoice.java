/*
 * Candidate start and end place lists, both null until filled.
 */
package com.tencent.tencentmap.mapsdk.route;

import java.util.List;

public class QRouteQueryResultChoice {

    public List<QPlaceInfo> startList = null;			//起点列表
    public List<QPlaceInfo> endList = null;				//终点列表
}
