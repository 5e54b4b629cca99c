/*
 * Maps a city code to an integer rectangle: code 1 yields a narrower box, while code 2 and every
 * other code, including negatives, yield the same wide box.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Rect;

public class CityBounds {
    public static Rect getCityBounds(int citycode) {
        Rect cityBounds = null;
        switch (citycode) {
            case 1:
                cityBounds = new Rect(38968506,  4000000, 147822590,  53558348);
                break;
            case 2:
                cityBounds = new Rect(-165000000, -35000000, 165000000, 65000000);
                break;
            default:
                cityBounds = new Rect(-165000000, -35000000, 165000000, 65000000);
                break;
        }
        return cityBounds;
    }
}
