/*
 * Maps a city id to a bounding Rect; id 1 has its own bounds, while id 2 and every other id get
 * the same wide rectangle, newly allocated on each call.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import android.graphics.Rect;

public class MapBounds {


    public static Rect getCityBounds(int cityId) {
        Rect result = null;
        switch (cityId) {
            case 1:
                result = new Rect(38968506, 4000000, 147822590, 53558348);
                break;
            case 2:
                result = new Rect(-165000000, -35000000, 165000000, 65000000);
                break;
            default:
                result = new Rect(-165000000, -35000000, 165000000, 65000000);
                break;
        }
        return result;
    }
}
