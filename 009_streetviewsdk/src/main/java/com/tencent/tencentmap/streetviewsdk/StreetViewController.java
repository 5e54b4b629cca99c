/*
 * Connects the public panorama calls to the view and to StreetViewSearcher. A position given by
 * svid loads directly; a coordinate or pixel position starts a search whose result comes back
 * through onStreetViewSearchResult and is then loaded by svid. The hasPendingSearch flag ties each
 * search to its result. The finish listener hears of success when onStreetLoaded is called and of
 * failure on search, network or parser errors. Markers live in one MarkerOverlay that is added
 * whenever onLoadOverlay supplies an OverlayManager.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;

class StreetViewController implements StreetViewListener2, StreetViewSearcher.SearchCallback {
    Context context;
    StreetViewPanoramaView panoramaView;
    private StreetViewPanorama.OnStreetViewPanoramaFinishListner listener = null;
    private MarkerOverlay markerOverlay;
    private boolean hasPendingSearch = false;

    StreetViewController(Context context, StreetViewPanoramaView panoramaView) {
        this.context = context;
        this.panoramaView = panoramaView;
        this.markerOverlay = new MarkerOverlay();
        this.panoramaView.setStreetViewObserver(this);
    }

    void startbySvid(String svid) {
        panoramaView.startStreet(svid);
        hasPendingSearch = false;
    }

    /**
     * The flag is set before searchAt is called, so a result delivered during that call is still
     * accepted.
     */
    void startbyLocation(double lng, double lat) {
        hasPendingSearch = true;
        // The default radius is 100.
        StreetViewSearcher.getInstance().searchAt(context, lng, lat, 100, this);
    }

    void startByLocation(double lng, double lat, int radius) {
        hasPendingSearch = true;
        StreetViewSearcher.getInstance().searchAt(context, lng, lat, radius, this);
    }

    void startbyLocation(int x, int y) {
        hasPendingSearch = true;
        // The default level is 100.
        StreetViewSearcher.getInstance().searchByPixel(context, x, y, 100, this);
    }

    void startByLocation(int x, int y, int level) {
        hasPendingSearch = true;
        StreetViewSearcher.getInstance().searchByPixel(context, x, y, level,
                this);
    }

    void setStreetViewPanoramaFinishListner(
            StreetViewPanorama.OnStreetViewPanoramaFinishListner listener2) {
        this.listener = listener2;
    }

    @Override
    public synchronized void onStreetViewSearchResult(int code,
            StreetViewInfo result) {
        Logger.log("searchResult");
        switch (code) {
            // a street view point was found
            case 0:
                Logger.log("searchResult: " + result.svid);
                // A load by svid clears the pending flag, so a search result arriving afterwards
                // is dropped. Codes 1 to 3 report failure only while a search is pending.
                if (!hasPendingSearch) {
                    return;
                }
                startbySvid(result.svid);
                hasPendingSearch = false;
                break;
            // the search did not yield a street view point
            case 1:
            case 2:
                // Failure is reported only while a search is pending. The flag stays true
                // afterwards, so a later code 0 for it would still load.
                if (hasPendingSearch && listener != null) {
                    listener.OnStreetViewPanoramaFinish(false);
                }
                break;
            case 3:
                if (hasPendingSearch && listener != null) {
                    listener.OnStreetViewPanoramaFinish(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Network and parser errors report failure whether or not a search is pending, and leave
     * hasPendingSearch unchanged.
     */
    @Override
    public boolean onNetException() {
        if (listener != null) {
            listener.OnStreetViewPanoramaFinish(false);
        }
        return false;
    }

    @Override
    public boolean onParserException() {
        if (listener != null) {
            listener.OnStreetViewPanoramaFinish(false);
        }
        return false;
    }

    @Override
    public void onLoadOverlay(OverlayManager manager) {
        // The single MarkerOverlay created in the constructor is added on each call, so markers
        // added before and after share it.
        manager.addOverlay(markerOverlay);
    }

    @Override
    public void onStreetLoaded() {
        // This is the only place in the controller that reports success to the finish listener.
        if (listener != null) {
            listener.OnStreetViewPanoramaFinish(true);
        }
    }

    public void addMarker(Marker marker) {
        markerOverlay.addMarker(marker);
    }

    public void removeMarker(Marker marker) {
        markerOverlay.removeMarker(marker);
    }

    public void removeAll() {
        markerOverlay.removeAll();
    }

}
