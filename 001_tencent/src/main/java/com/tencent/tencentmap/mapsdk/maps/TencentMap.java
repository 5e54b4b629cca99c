package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.HeatOverlayOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polygon;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;
import com.tencent.tencentmap.mapsdk.maps.overlay.Projection2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The map an app gets from {@link MapView#getMap()}, and the listeners it takes.
 */
public interface TencentMap {

    CameraPosition getCameraPosition();

    void moveCamera(CameraUpdate update);

    void animateCamera(CameraUpdate update, long duration, CancelableCallback callback);

    void setCamera(LatLng center, float bearing, float skew, boolean is3D);

    void setCameraWithLevel(LatLng center, float bearing, float skew, float level, boolean is3D);

    void animateCameraWithLevel(LatLng center, float bearing, float skew, float level, boolean is3D);

    void clearAnimation();

    float getMinZoomLevel();

    float getMaxZoomLevel();

    float getZoomForBounds(LatLngBounds bounds, float skew, int topPadding, boolean is3D);

    float getZoomForPaddedBounds(int left, int right, int top, int bottom, LatLng southwest, LatLng northeast, LatLng center);

    float getZoomForRoute(LatLng start, LatLng end, float skew, float bearing, int offsetY, boolean is3D);

    /**
     * The distance in metres between the two points.
     */
    float getDistance(LatLng point1, LatLng point2);

    void setMapAnimation(int flag, float value);

    float getAnimationRate(int flag);

    void setScreenCenter(float x, float y);

    void setMapPadding(int bottomPadding);

    Projection2 getProjection();

    void setOnMapClickListener(OnMapClickListener listener);

    void setOnMapLongClickListener(OnMapLongClickListener listener);

    void setOnCameraChangeListener(OnCameraChangeListener listener);

    void setOnCompassClickedListener(OnCompassClickedListener listener);

    void setGestureListener(TencentMapGestureListener listener);

    Marker addMarker(MarkerOptions options);

    void setOnMarkerClickListener(OnMarkerClickListener listener);

    void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    void setOnMarkerDragListener(OnMarkerDragListener listener);

    void setOnMapLoadedCallback(OnMapLoadedCallback callback);

    Polyline addPolyline(PolylineOptions options);

    void setOnPolylineClickListener(OnPolylineClickListener listener);

    Polygon addPolygon(PolygonOptions options);

    Circle addCircle(CircleOptions options);

    /**
     * The map holds one heat map: a new one takes the place of the last.
     */
    HeatOverlay addHeatOverlay(HeatOverlayOptions options);

    /**
     * 1 the normal map, 2 the satellite map.
     */
    void setMapType(int type);

    int getMapType();

    /**
     * Shows the traffic of the cities in view, polled from the traffic server while it is on.
     */
    void setTrafficEnabled(boolean enabled);

    boolean isTrafficEnabled();

    /**
     * The name of the city at the point, "" where the map names none.
     */
    String getCityName(LatLng point);

    String getMapVersion();

    /**
     * The next frame drawn, as a bitmap of the given config, goes to the callback.
     */
    void requestScreenShot(ScreenShotReadyCallback callback, Bitmap.Config config);

    UiSettings getUiSettings();

    /**
     * Buildings drawn flat.
     */
    void setUse2DStyle(boolean use2DStyle);

    /**
     * Shows or hides what the map draws over itself: its logo.
     */
    void setVisibility(boolean visible);

    /**
     * The logo's corner, as {@link UiSettings#setLogoPosition(int)}.
     */
    void setLogoAnchor(int anchor);

    void setLogoMarginLeft(int pixels);

    void setLogoMarginBottom(int pixels);

    void setLogoOffset(float x, float y);

    void setCompassOffset(float x, float y);

    void setScaleBarVisible(boolean visible);

    /**
     * Where the my-location layer gets its fixes.
     */
    void setLocationSource(LocationSource source);

    void setMyLocationEnabled(boolean enabled);

    boolean isMyLocationEnabled();

    /**
     * The last fix shown, null before the first.
     */
    Location getMyLocation();

    void setOnMyLocationChangeListener(OnMyLocationChangeListener listener);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    interface OnCompassClickedListener {
        void onCompassClicked();
    }

    interface ScreenShotReadyCallback {
        void onScreenShotReady(Bitmap bitmap);
    }

    interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);

        View getInfoWindowPressState(Marker marker);
    }

    interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline, LatLng point);
    }

    interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /**
     * Fetches what the map downloads: a whole URL, a byte range of it, or a POST's reply.
     */
    interface DataFetcher {
        InputStream get(String url) throws IOException;

        InputStream get(String url, int start, int end) throws IOException;

        InputStream post(String url, byte[] content) throws IOException;
    }
}
