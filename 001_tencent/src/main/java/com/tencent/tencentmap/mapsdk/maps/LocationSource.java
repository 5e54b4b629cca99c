package com.tencent.tencentmap.mapsdk.maps;

import android.location.Location;

/**
 * Where the map's my-location layer gets its fixes: the app's own location provider. The map
 * starts it with the listener to hand each fix to, and stops it.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
