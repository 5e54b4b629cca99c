/*
 * Draws the device's position as a centred icon marker plus a translucent circle sized by the
 * fix's accuracy, fed by a LocationSource. activate registers one lazily built listener with the
 * source; each fix is copied into lastLocation, moves or creates the marker and circle, then
 * reaches the optional change listener. deactivate removes the drawings and, when active, detaches
 * and forgets the source, so a new source must be set before activating again.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.LocationSource;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.engine.CircleController;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

/**
 * 支持一个简单的我的位置层功能
 */
public class MyLocationDelegate extends LocationDelegate {

    private MarkerProxy markerControl = null;
    private CircleController circleControl = null;
    private LocationSource.OnLocationChangedListener locationListener = null;
    private LocationSource locationSource = null;
    private boolean activated = false;
    private Marker locationMarker = null;
    private Circle accuracyCircle = null;
    private TencentMap.OnMyLocationChangeListener myLocationChangeListener = null;
    /**
     * Alpha 102 of 255 gives about 40% opacity for the accuracy fill.
     */
    private int accuracyColor = Color.argb(102, 0, 163, 255);
    private Location lastLocation = null;

    public MyLocationDelegate(MarkerProxy markerControl, CircleController circleControl, Context context) {
        this.markerControl = markerControl;
        this.circleControl = circleControl;
    }

    public void destroy() {
        // Deactivates before dropping the controllers, so the marker and circle are removed while
        // still reachable.
        deactivate();
        markerControl = null;
        circleControl = null;
    }

    @Override
    boolean activate() {
        if (locationSource == null) {
            return false;
        }
        if (locationListener == null) {
            locationListener = createLocationListener();
        }
        // The marker and circle are non-null here only when activate is called while already
        // active, since deactivate removes and nulls them.
        if (locationMarker != null) {
            locationMarker.setVisible(true);
        }
        if (accuracyCircle != null) {
            accuracyCircle.setVisible(true);
        }
        // A repeat activate keeps the source's existing registration instead of registering the
        // listener again.
        if (activated) {
            return true;
        }
        activated = true;
        locationSource.activate(locationListener);
        return true;
    }

    @Override
    void deactivate() {
        if (locationMarker != null) {
            locationMarker.setVisible(false);
            locationMarker.remove();
            locationMarker = null;
        }
        if (accuracyCircle != null) {
            accuracyCircle.setVisible(false);
            accuracyCircle.remove();
            accuracyCircle = null;
        }
        // Drawings are removed even when inactive; source handling runs only for an active layer,
        // so an inactive layer keeps its source.
        if (!activated) {
            return;
        }
        activated = false;
        locationListener = null;
        if (locationSource != null) {
            locationSource.activate(null);
            locationSource.deactivate();
            locationSource = null;
        }
    }

    @Override
    void setLocationSource(LocationSource source) {
        // Switching sources while active detaches the old one first; setting the same source again
        // re-registers the listener on it. Setting null while active leaves the layer marked
        // active with no source, so no fixes arrive until one is set.
        if (activated && locationSource != null && locationSource != source) {
            locationSource.activate(null);
            locationSource.deactivate();
        }
        locationSource = source;
        if (activated && source != null) {
            locationSource.activate(locationListener);
        } else {
            return;
        }
    }

    // 更新坐标
    private void updateLocation(Location location) {
        if (location == null)
            return;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (accuracyCircle == null) {
            CircleOptions cirOpts = new CircleOptions();
            // Made with radius 1, which the following lines overwrite with the fix's accuracy;
            // stroke colour 0 has zero alpha, so only the fill shows.
            cirOpts.radius(1).fillColor(accuracyColor).strokeColor(0);
            accuracyCircle = circleControl.addCircle(cirOpts);
        }
        accuracyCircle.setCenter(latLng);
        // The radius takes the accuracy value unchanged, e.g. 25 for a fix accurate to 25 metres.
        accuracyCircle.setRadius(location.getAccuracy());
        if (locationMarker == null) {
            MarkerOptions markOpts = new MarkerOptions();
            markOpts.anchor(0.5f, 0.5f);
            markOpts.position(new LatLng(location.getLatitude(), location.getLongitude()));
            markOpts.icon(BitmapDescriptorFactory.fromAsset(MapUtils.locationIcon));
            markOpts.infoWindowEnable(false);
            locationMarker = markerControl.addMarker(markOpts, markerControl);
        } else {
            locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        locationMarker.setPosition(latLng);
    }

    private LocationSource.OnLocationChangedListener createLocationListener() {
        return new LocationSource.OnLocationChangedListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (location == null)
                    return;
                if (lastLocation == null) {
                    // The first fix is copied whole; later fixes overwrite only position,
                    // accuracy, provider, time, speed and altitude, so fields such as bearing keep
                    // the first fix's values.
                    lastLocation = new Location(location);
                } else {
                    lastLocation.setLongitude(location.getLongitude());
                    lastLocation.setLatitude(location.getLatitude());
                    lastLocation.setAccuracy(location.getAccuracy());
                    lastLocation.setProvider(location.getProvider());
                    lastLocation.setTime(location.getTime());
                    lastLocation.setSpeed(location.getSpeed());
                    lastLocation.setAltitude(location.getAltitude());
                }
                // The map moves before the app listener hears of the fix, and that listener gets
                // the source's own Location object, not the stored copy.
                updateLocation(location);

                if (myLocationChangeListener != null) {
                    myLocationChangeListener.onMyLocationChange(location);
                }
            }
        };
    }

    @Override
    Location getLastLocation() {
        if (lastLocation == null)
            return null;
        // A copy, so callers cannot change the stored fix.
        return new Location(lastLocation);
    }

    @Override
    boolean isActivated() {
        return activated;
    }

    public void setOnMyLocationChangeListener(TencentMap.OnMyLocationChangeListener myLocationchangeListener) {
        this.myLocationChangeListener = myLocationchangeListener;
    }
}
