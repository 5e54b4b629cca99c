/*
 * Manages the map's markers as overlays inside an OverlayMapView and draws their info windows.
 * addMarker creates a marker overlay, registers this object as the tap handler for both marker
 * overlay classes and returns a Marker tied to the overlay's key. Most per-marker setters and
 * getters find the overlay by id while holding overlays.lockObject, act only when it is a
 * GLMarkerOverlay, and request a render once the lock is released. Taps, whether from the map or
 * from showMarkerInfoWindow, are queued on a Handler as OnTapParam messages. showInfoWindowFor
 * then picks or builds the info window view, draws it into a bitmap and hands it to the shared
 * overlays.infoWindow. The selected id kept by overlays links info window state, removal and
 * dragging, and after destroy most methods return early because overlays is null.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.Animation;
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

public class MarkerManager extends MarkerDelegate implements TapListener2 {

    /**
     * The overlay view given to the constructor. It holds the overlays, the selected id, the
     * shared infoWindow and lockObject. destroy sets it to null, so most methods check it first.
     */
    private OverlayMapView overlays = null;
    /**
     * Set from the first proxy passed to addMarker; later proxies do not replace it.
     */
    private MarkerProxy controller = null;
    private MapView mapView = null;
    /**
     * Default title/snippet frame. It is created on first use and then reused, with
     * fillDefaultContent putting the next marker's text into it.
     */
    private View infoWindowView = null;
    /**
     * The view currently drawn into the info window bitmap: the adapter's own window, the shared
     * wrapper around adapter contents, or infoWindowView.
     */
    private View infoWindowContent = null;
    /**
     * Optional pressed-state view from the adapter's getInfoWindowPressState. It is set to null
     * when the adapter returns none.
     */
    private View infoWindowPressView = null;
    /**
     * Nine-patch frame and inner layout, built once and reused to wrap each view returned by
     * getInfoContents.
     */
    private ViewGroup infoWindowRoot = null;
    private LinearLayout infoWindowLayout = null;
    private boolean destroyed = false;

    /**
     * View ids given to the default title and snippet TextViews so they can be found again with
     * findViewById.
     */
    private final int titleId = 1;
    private final int snippetId = 2;
    private TencentMap.InfoWindowAdapter infoWindowAdapter = null;
    private GestureHandler gestureHandler = null;
    private TencentMap.OnMarkerDragListener dragListener = null;
    /**
     * Each message carries one OnTapParam. Messages that arrive after destroy are dropped. A
     * Handler built with no arguments uses the looper of the thread that constructs this manager.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            Object objPara = msg.obj;
            if (objPara == null) {
                return;
            }
            showInfoWindowFor((OnTapParam) objPara);
            super.handleMessage(msg);
        }
    };

    /**
     * Snapshot of a tap taken when it is queued: the marker id, its position at that moment, and
     * whether it came from a gesture. Only gesture taps fire the click listener.
     */
    private static class OnTapParam {
        String markerId = "";
        GeoPoint position = null;
        boolean fromGesture = false;
    }

    /**
     * overlayView must be an OverlayMapView or the cast throws. Installing dragHandler as the
     * view's touch listener is what lets touches move a dragged marker.
     */
    public MarkerManager(MapView mapV, View overlayView) {
        overlays = (OverlayMapView) overlayView;
        mapView = mapV;
        overlays.touchListener = dragHandler;
    }

    /**
     * After this runs, overlays is null. Methods that do not null-check it (hideMarkerInfoWindow,
     * isMarkerInfoWindowShown, clear) must not be called afterwards.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        overlays.removeOverlayHandler(GLMarkerOverlay.class);
        overlays.removeOverlayHandler(MarkerOverlay.class);
        overlays.touchListener = null;
        destroyed = true;
        overlays = null;
        if (dragListener != null) {
            dragListener = null;
        }
        if (infoWindowAdapter != null) {
            infoWindowAdapter = null;
        }
        if (infoWindowRoot != null) {
            infoWindowRoot.removeAllViews();
            infoWindowRoot = null;
        }
        if (infoWindowLayout != null) {
            infoWindowLayout = null;
        }
        if (controller != null) {
            controller = null;
        }
        if (mapView != null) {
            mapView = null;
        }
        if (infoWindowView != null) {
            ViewGroup viGroup = (ViewGroup) infoWindowView;
            if (viGroup != null) {
                viGroup.removeAllViews();
            }
            infoWindowView.setBackgroundDrawable(null);
            infoWindowView = null;
        }
    }

    @Override
    Marker addMarker(MarkerOptions options, MarkerProxy proxy) {
        if (controller == null) {
            controller = proxy;
        }
        
        GLMarkerOverlay markerOverlay = null;
        if (options.is3D()) {
            markerOverlay = new MarkerOverlay(overlays);
        } else {
            markerOverlay = new GLMarkerOverlay(overlays);
        }
        
        markerOverlay.applyOptions(options);

        overlays.addOverlay(markerOverlay);
        // Each handler is registered only when none is present, so adding a second marker does not
        // register it again.
        if (overlays.getOverlayHandler(GLMarkerOverlay.class) == null) {
            overlays.registerOverlayHandler(GLMarkerOverlay.class, this);
        }
        if (overlays.getOverlayHandler(MarkerOverlay.class) == null) {
            overlays.registerOverlayHandler(MarkerOverlay.class, this);
        }
        overlays.getRenderer().requestRender();

        Marker mark = new Marker(options, proxy, markerOverlay.key);
        
        // findMarker relies on this back-reference to map an overlay id to its Marker.
        markerOverlay.marker = mark;
        
        return mark;
    }

    @Override
    void removeMarker(String strId) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.removeOverlay(strId, false);
            
            if (glOverlay2 == null) {
                return;
            }
            
            glOverlay2.release();
            String strMarkerOnTapId = overlays.getSelectedId();
            
            if (strId.equals(strMarkerOnTapId)) {
                overlays.setSelectedId("", false);
            }
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerAnchor(String strId, float anchorU, float anchorV) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            // Overlays are looked up by id here; a null result means no overlay has that id.
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }
            
            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            
            marker.setAnchor(anchorU, anchorV);
            marker = null;
            glOverlay2 = null;
        }

        // Rendering is requested after the lock is released, the same as in the setters below.
        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerDraggable(String strId, boolean draggable) {
        if (overlays == null) {
            return;
        }
        
        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerIcon(String strId, BitmapDescriptor icon) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            marker.setIcon(icon);
            
            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerPosition(String strId, LatLng latlng) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);
            
            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            GeoPoint geoPosition = null;
            
            geoPosition = MapUtils.toGeoPoint(latlng);
            marker.setGeoPosition(geoPosition);

            if (strId.equals(overlays.getSelectedId()) && overlays.infoWindow != null) {
                geoPosition = MapUtils.toGeoPoint(latlng);
                overlays.infoWindow.setGeoPosition(geoPosition);
            }

            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerTitle(String strId, String snippet) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            if (overlays.infoWindow == null) {
                return;
            }

            if (!strId.equals(overlays.getSelectedId())) {
                return;
            }

            overlays.setSelectedId("", false);
        }

        showMarkerInfoWindow(strId);
    }

    @Override
    void setMarkerSnippet(String strId, String title) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            if (overlays.infoWindow == null) {
                return;
            }

            if (!strId.equals(overlays.getSelectedId())) {
                return;
            }

            overlays.setSelectedId("", false);
        }

        showMarkerInfoWindow(strId);
    }

    @Override
    void setMarkerVisible(String strId, boolean visible) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }

            // Visibility is set on any Overlay2 found, with no GLMarkerOverlay check.
            glOverlay2.setVisible(visible);

            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    boolean showMarkerInfoWindow(String strId) {
        if (overlays == null) {
            return false;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return false;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return false;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            onTap(marker, false, null);
            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
        return true;
    }

    @Override
    boolean hideMarkerInfoWindow(String strId) {
        // Only the currently selected marker can be hidden; any other id returns false and changes
        // nothing.
        boolean boShow = strId.equals(overlays.getSelectedId());

        if (!boShow) {
            return false;
        }
        
        closeInfoWindow();
        return true;
    }

    @Override
    boolean isMarkerInfoWindowShown(String strId) {
        // True only if the id is selected and a valid info window object exists.
        return strId.equals(overlays.getSelectedId())
                && overlays.infoWindow != null
                && overlays.infoWindow.isValid();
    }

    private Marker findMarker(String strId) {
        // A null or empty id returns null without taking the lock.
        if (strId == null || strId.equals("")) {
            return null;
        }
        
        if(overlays == null) {
            return null;
        }

        synchronized (overlays.lockObject) {
            Overlay2 overlay = overlays.convertTileUrl(strId);

            if (overlay == null) {
                return null;
            }

            if (!(overlay instanceof GLMarkerOverlay)) {
                return null;
            }

            GLMarkerOverlay markerOverlay = (GLMarkerOverlay) overlay;
            return markerOverlay.marker;
        }
    }

    @Override
    public boolean onTap(Overlay2 overlay, boolean boFromGesture, GeoPoint tapPoint) {
        GLMarkerOverlay marker = (GLMarkerOverlay) overlay;
        OnTapParam onTapPara = new OnTapParam();

        onTapPara.markerId = marker.key;
        onTapPara.position = marker.getPosition();
        onTapPara.fromGesture = boFromGesture;

        // the tap is handled asynchronously on the handler's thread
        if (handler != null) {
            // Pending messages are dropped first, so only the latest tap is handled. For example,
            // taps on A and then B that both arrive before the handler runs leave only B to
            // process.
            handler.removeCallbacksAndMessages(null);
            Message msg = handler.obtainMessage();
            msg.obj = onTapPara;
            handler.sendMessage(msg);
        }

        return true;
    }

    /**
     * Runs on the handler for each queued tap. It checks the marker still exists, notifies the
     * click listener, picks the content view, attaches views to the map, sets the animation flags
     * from the old selection, then selects the marker and redraws the bitmap.
     */
    private void showInfoWindowFor(OnTapParam onTapPara) {
        if (onTapPara == null) {
            return;
        }

        if (overlays == null) {
            return;
        }

        String strId = onTapPara.markerId;
        GeoPoint infoLoc = onTapPara.position;
        boolean boFromGesture = onTapPara.fromGesture;

        // The marker is looked up again because it may have been removed after the tap was queued.
        // In that case the selection is cleared.
        Marker markerTap = findMarker(strId);

        if (markerTap == null) {
            overlays.setSelectedId("", true);
            return;
        }

        // The listener fires for gesture taps even when the marker's info window is disabled.
        if (overlays.markerClickListener != null && boFromGesture) {
            overlays.markerClickListener.onMarkerClick(markerTap);
        }

        if (!markerTap.isInfoWindowEnable()) {
            return;
        }

        // Tapping the marker that is already selected does nothing when there is no adapter,
        // because the default content is already current. With an adapter the views are rebuilt
        // without animation. A newly selected marker is shown with animation.
        if (overlays.getSelectedId().equals(strId)) {
            if (infoWindowAdapter == null) {
                return;
            }

            if (overlays.infoWindow != null) {
                overlays.infoWindow.setAnimated(false);
            }
        } else {
            if (overlays.infoWindow != null) {
                overlays.infoWindow.setAnimated(true);
            }
        }

        // With no adapter the shared default frame is always used and no press view is requested.
        if (infoWindowAdapter == null) {
            updateDefaultContent(markerTap);
            infoWindowContent = infoWindowView;
        } else {
            updateInfoWindowView(markerTap);
            updatePressView(markerTap);
        }

        // A content view with no parent is added to the map view as an invisible, wrap-content
        // child. The indexOfChild check stops the same view from being added twice.
        if (infoWindowContent != null) {
            if (infoWindowContent.getParent() == null
                    && mapView.indexOfChild(infoWindowContent) < 0) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                mapView.addView(infoWindowContent, params);
                infoWindowContent.setVisibility(View.INVISIBLE);
            }
        }

        if (infoWindowPressView != null) {
            if (infoWindowPressView.getParent() == null) {
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                mapView.addView(infoWindowPressView, params2);
                infoWindowPressView.setVisibility(View.INVISIBLE);
            }
        }

        // These flags read the previous selection, so they must run before setSelectedId below.
        // With nothing selected, animDone is true and showing is false. When switching from marker
        // A to B, animDone is false and showing is true.
        if (overlays.infoWindow != null) {
            String strMarker = overlays.getSelectedId();
            if (strMarker == null || strMarker.trim().length() == 0) {
                overlays.infoWindow.setAnimDone(true);
            } else {
                overlays.infoWindow.setAnimDone(false);
            }
        }

        String strLastTapId = overlays.getSelectedId();
        if (strLastTapId == null || strLastTapId.trim().length() == 0) {
            if (overlays.infoWindow != null) {
                overlays.infoWindow.setShowing(false);
            }
        } else {
            if (overlays.infoWindow != null) {
                overlays.infoWindow.setShowing(true);
            }
        }

        // The new selection is stored only now, after the flags above have read the old one.
        overlays.setSelectedId(strId, true);
        refreshInfoWindow();
    }

    /**
     * The adapter is asked in order: getInfoWindow, then getInfoContents wrapped in the shared
     * frame, then the default content. A replaced view is removed from the map view so old views
     * do not pile up as children.
     */
    private void updateInfoWindowView(Marker markerTap) {
        View viewCustomInfowindow = null;
        viewCustomInfowindow = infoWindowAdapter.getInfoWindow(markerTap);

        if (viewCustomInfowindow != null) {
            if (infoWindowContent != null) {
                if (!infoWindowContent.equals(viewCustomInfowindow)) {
                    if (mapView.indexOfChild(infoWindowContent) >= 0) {
                        mapView.removeView(infoWindowContent);
                    }
                    infoWindowContent = viewCustomInfowindow;
                }
            } else {
                infoWindowContent = viewCustomInfowindow;
            }
        } else {
            View viewCustomContent = infoWindowAdapter.getInfoContents(markerTap);
            if (viewCustomContent == null) {
                updateDefaultContent(markerTap);
                // infoWindowView is never removed here because it is reused for later default
                // content.
                if (infoWindowContent != null && infoWindowContent != infoWindowView
                        && mapView.indexOfChild(infoWindowContent) >= 0) {
                    mapView.removeView(infoWindowContent);
                }
                infoWindowContent = infoWindowView;
            } else {
                View viewInfoWindowCustomContent = wrapCustomContent(viewCustomContent);
                if (infoWindowContent != null) {
                    if (!infoWindowContent.equals(viewInfoWindowCustomContent)) {
                        if (mapView.indexOfChild(infoWindowContent) >= 0) {
                            mapView.removeView(infoWindowContent);
                        }
                        infoWindowContent = viewInfoWindowCustomContent;
                    }
                } else {
                    infoWindowContent = viewInfoWindowCustomContent;
                }
            }
        }
    }

    private void updatePressView(Marker markerTap) {
        View viewCustomInfowindow = null;
        viewCustomInfowindow = infoWindowAdapter.getInfoWindowPressState(markerTap);

        // Uses the same replace-and-detach rule as updateInfoWindowView, applied to the
        // pressed-state view.
        if (viewCustomInfowindow != null) {
            if (infoWindowPressView != null) {
                if (!infoWindowPressView.equals(viewCustomInfowindow)) {
                    if (mapView.indexOfChild(infoWindowPressView) >= 0) {
                        mapView.removeView(infoWindowPressView);
                    }
                    infoWindowPressView = viewCustomInfowindow;
                }
            } else {
                infoWindowPressView = viewCustomInfowindow;
            }
        } else {
            infoWindowPressView = null;
        }
    }

    private void updateDefaultContent(Marker markerTap) {
        // Builds the frame on first use; later calls only replace its text.
        if (infoWindowView == null) {
            infoWindowView = createDefaultContent(markerTap);
        } else {
            fillDefaultContent(markerTap);
        }
    }

    private void fillDefaultContent(Marker markerTap) {
        if (infoWindowView == null || markerTap == null) {
            return;
        }

        TextView textTitle = (TextView) infoWindowView.findViewById(titleId);

        if (textTitle != null) {
            textTitle.setText(markerTap.getTitle());
        }

        TextView textSnipe = (TextView) infoWindowView.findViewById(snippetId);

        if (textSnipe != null) {
            textSnipe.setText(markerTap.getSnippet());
        }

        textTitle = null;
        textSnipe = null;
    }

    /**
     * Every call returns the same infoWindowRoot. Because of this, updateInfoWindowView's equals
     * check keeps the current content when the wrapper is already in use. The inner view is
     * swapped only when the given view is not already its child.
     */
    private View wrapCustomContent(View viewCusContent) {
        if (infoWindowRoot == null) {
            infoWindowRoot = createInfoWindowFrame(mapView.getContext());
            infoWindowLayout = new LinearLayout(mapView.getContext());
            infoWindowLayout.setGravity(Gravity.CENTER);
            infoWindowLayout.setOrientation(LinearLayout.VERTICAL);
            // The padding is in pixels and matches the default layout, so wrapped content and
            // default text sit the same way inside the frame.
            infoWindowLayout.setPadding(10, 10, 10, 30);
            infoWindowRoot.addView(infoWindowLayout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (infoWindowLayout.indexOfChild(viewCusContent) < 0) {
            infoWindowLayout.removeAllViews();
            infoWindowLayout.addView(viewCusContent);
        }
        return infoWindowRoot;
    }

    private View createDefaultContent(Marker markerTap) {
        // Starts as GONE; showInfoWindowFor sets it to INVISIBLE when it first attaches the view
        // to the map.
        final ViewGroup viewFrame = createInfoWindowFrame(mapView.getContext());
        buildDefaultLayout(viewFrame, mapView.getContext());
        viewFrame.setVisibility(View.GONE);

        TextView textTitle = (TextView) viewFrame.findViewById(titleId);
        if (textTitle != null) {
            textTitle.setText(markerTap.getTitle());
        }

        TextView textSnipe = (TextView) viewFrame.findViewById(snippetId);
        if (textSnipe != null) {
            textSnipe.setText(markerTap.getSnippet());
        }

        textTitle = null;
        textSnipe = null;

        return viewFrame;
    }

    private LinearLayout createInfoWindowFrame(Context mContext) {
        final LinearLayout viewMain = new LinearLayout(mContext);
        viewMain.setOrientation(LinearLayout.VERTICAL);

        // The nine-patch asset is loaded again on every call. Its chunk gives the stretch regions,
        // and the empty Rect means the frame adds no padding of its own.
        Bitmap bmpMarkerInfo = MapUtils.loadAssetBitmap(mContext,
                "marker_infowindow.9.png");
        byte[] chunkMarkerInfo = bmpMarkerInfo.getNinePatchChunk();

        NinePatchDrawable drawMarkerInfo = new NinePatchDrawable(
                mContext.getResources(), bmpMarkerInfo,
                chunkMarkerInfo, new Rect(), null);

        viewMain.setBackgroundDrawable(drawMarkerInfo);

        return viewMain;
    }

    private void buildDefaultLayout(ViewGroup viewMain, Context mContext) {
        if (viewMain == null || mContext == null) {
            return;
        }

        LinearLayout ll_parents = new LinearLayout(mContext);
        ll_parents.setGravity(Gravity.CENTER);
        ll_parents.setOrientation(LinearLayout.VERTICAL);
        ll_parents.setPadding(10, 10, 10, 30);

        TextView titleView = new TextView(mContext);

        titleView.setGravity(Gravity.LEFT);
        titleView.setId(titleId);
        titleView.setTextColor(Color.BLACK);
        // The placeholder texts are overwritten with the marker's title and snippet by
        // createDefaultContent.
        titleView.setText("Title");

        ll_parents.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView snipView = new TextView(mContext);
        
        snipView.setGravity(Gravity.LEFT);
        snipView.setId(snippetId);
        snipView.setTextColor(Color.BLACK);
        snipView.setText("Snippet");

        ll_parents.addView(snipView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        viewMain.addView(ll_parents);
    }

    private void closeInfoWindow() {
        // Clearing the selection is what hides the window; the render makes the change visible.
        overlays.setSelectedId("", true);
        overlays.getRenderer().requestRender();
    }

    /**
     * Views are drawn to bitmaps before the lock is taken. If the content bitmap is null it
     * returns early, and the selection set by the caller stays in place.
     */
    private void refreshInfoWindow() {
        Bitmap bmpInfoWindow = null;
        Bitmap bmpInfoWindowPress = null;
        bmpInfoWindow = BitmapUtil.fromView(infoWindowContent);
        if (bmpInfoWindow == null) {
            return;
        }
        if (infoWindowPressView != null) {
            bmpInfoWindowPress = BitmapUtil.fromView(infoWindowPressView);
        }

        synchronized (overlays.lockObject) {
            if (overlays.infoWindow == null) {
                // The shared info window object is created on first use and starts with its
                // animation marked done.
                overlays.infoWindow = new GLAnimatedMarker(overlays);
                overlays.infoWindow.setAnimDone(true);
                if (overlays.getOverlayHandler(GLMarkerOverlay.class) == null) {
                    overlays.registerOverlayHandler(GLMarkerOverlay.class, this);
                }
            }
            overlays.infoWindow.setBitmap(bmpInfoWindow);
            overlays.infoWindow.setPressBitmap(bmpInfoWindowPress);

            if (overlays.satelliteOverlay != null) {
                overlays.infoWindow.setTargetGeo(overlays.getSelectedMarkerPosition());
            }
            // Called after the bitmaps and target are set, so the next frame uses the new content.
            overlays.infoWindow.advanceAnimation(true);
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void clear() {
        overlays.removeOverlaysOfType(GLMarkerOverlay.class);
        overlays.setSelectedId("", false);
        dragHandler.reset();
    }

    @Override
    GestureHandler getMarkerCollection() {
        // Creates one GestureHandler on first call and returns that same instance afterwards.
        if (gestureHandler == null) {
            gestureHandler = new GestureHandler(gestureCallback);
        }
        return gestureHandler;
    }

    @Override
    void setInfoWindowAdapter(TencentMap.InfoWindowAdapter infowindowadapter) {
        infoWindowAdapter = infowindowadapter;
    }

    @Override
    void setOnMarkerDragListener(TencentMap.OnMarkerDragListener onmarkerdraglistener) {
        dragListener = onmarkerdraglistener;
    }

    @Override
    void setMarkerRotation(String strId, float fAngle) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            
            marker.setRotation(fAngle);
            
            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void showInfoWindow(String strId, boolean navipoint, boolean rotate) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;
            marker.followCenter = navipoint;
            marker.visibleFlag = rotate;
            
            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerAnimation(String strId, Animation animation) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;
            
            glMarker.setAnimation(animation.glAnimation);
            
            glMarker = null;
            glOverlay2 = null;
        }
    }

    @Override
    boolean isAnimating(String strId) {
        if (overlays == null) {
            return false;
        }

        boolean boResult = false;

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return false;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return false;
            }

            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;

            boResult = glMarker.startAnimation();

            overlays.getRenderer().requestRender();
        }

        return boResult;
    }

    @Override
    void setMarkerAnimationListener(String strId, AnimationListener listener) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;
            
            glMarker.setAnimationListener(listener);
            
            glMarker = null;
            glOverlay2 = null;
        }
    }

    @Override
    void setMarkerAlpha(String strId, float alpha) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;

            marker.setAlpha(alpha);

            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    void setMarkerClickable(String strId, boolean boclick) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;

            marker.setClickable(boclick);

            marker = null;
            glOverlay2 = null;
        }

        overlays.getRenderer().requestRender();
    }

    @Override
    boolean isMarkerClickable(String strId) {
        if (overlays == null) {
            return false;
        }

        boolean clickable = false;

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return false;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return false;
            }

            GLMarkerOverlay marker = (GLMarkerOverlay) glOverlay2;

            clickable = marker.clickable;
        }

        return clickable;
    }

    @Override
    float getMarkerRotation(String strId) {
        if (overlays == null) {
            return 0;
        }

        float angle = 0;

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return 0;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return 0;
            }

            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;
            
            angle = glMarker.getRotation();
            
            glMarker = null;
            glOverlay2 = null;
        }

        return angle;
    }

    @Override
    LatLng getMarkerPosition(String strId) {
        if (overlays == null) {
            return null;
        }

        LatLng position = null;

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return null;
            }

            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return null;
            }

            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;

            GeoPoint geoPosition = glMarker.getPosition();
            
            if (geoPosition != null) {
                position = MapUtils.toLatLng(geoPosition);
            }
            glMarker = null;
            glOverlay2 = null;
        }

        return position;
    }

    @Override
    void updateMarker(String strId, MarkerOptions opt) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return;
            }
            
            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;
            
            glMarker.applyOptions(opt);

            glMarker = null;
            glOverlay2 = null;
        }
    }

    @Override
    void setMarkerZIndex(String strId, float f) {
        if (overlays == null) {
            return;
        }

        synchronized (overlays.lockObject) {
            // re-adding the overlay applies the new z-index ordering; it keeps its id
            Overlay2 glOverlay2 = overlays.removeOverlay(strId, false);

            if (glOverlay2 == null) {
                return;
            }
            
            glOverlay2.setZIndex(f);
            overlays.addOverlay(glOverlay2);
            // The original id is written back after re-adding so existing Marker objects and the
            // selected id still find this overlay.
            glOverlay2.key = strId;

            overlays.getRenderer().requestRender();
        }
    }

    @Override
    float getMarkerAlpha(String strId) {
        if (overlays == null) {
            return 0;
        }

        float alpha = 0;

        synchronized (overlays.lockObject) {
            Overlay2 glOverlay2 = overlays.convertTileUrl(strId);

            if (glOverlay2 == null) {
                return 0;
            }
            
            if (!(glOverlay2 instanceof GLMarkerOverlay)) {
                return 0;
            }
            
            GLMarkerOverlay glMarker = (GLMarkerOverlay) glOverlay2;
            
            alpha = glMarker.getAlpha();
            
            glMarker = null;
            glOverlay2 = null;
        }

        return alpha;
    }

    private GestureHandler.Callback gestureCallback = new GestureHandler.Callback() {
    };

    /**
     * Drag contract: onMarkerSelected starts a drag for a draggable marker, onTouchEvent moves it,
     * and reset clears the state.
     */
    public interface MarkerDragHandler {
        void onTouchEvent(MotionEvent event);
        
        void onMarkerSelected(String strId);
        
        void reset();
    }

    /**
     * Holds the marker being dragged. A drag starts only through onMarkerSelected; touches alone
     * never start one.
     */
    private MarkerDragHandler dragHandler = new MarkerDragHandler() {
        private Marker dragMarker = null;
        private boolean dragging = false;

        @Override
        public void reset() {
            dragging = false;
            dragMarker = null;
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Touches are ignored until a draggable marker has been selected.
            if (!dragging || dragMarker == null) {
                return;
            }

            int action = event.getAction();
            switch (action) {
                // Up, cancel or outside ends the drag: the listener gets onMarkerDragEnd and the
                // state is cleared, so another drag needs a new selection.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    dragging = false;
                    if ((dragListener != null)) {
                        dragListener.onMarkerDragEnd(dragMarker);
                    }
                    dragMarker = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Screen pixels are turned into a map point through the projection. For
                    // example, a finger at (120.7, 340.2) becomes (120, 340) before conversion,
                    // and the marker moves through Marker.setPosition.
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    
                    DoublePoint doublePt = new DoublePoint(x, y);
                    GeoPoint geoPt = overlays.getProjection().fromScreenLocation(doublePt);
                    LatLng mNewPositon = MapUtils.toLatLng(geoPt);
                    
                    dragMarker.setPosition(mNewPositon);
                    if ((dragListener != null)) {
                        dragListener.onMarkerDrag(dragMarker);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMarkerSelected(String markerId) {
            // An empty or blank id clears the drag state, the same as a deselect.
            if (markerId.trim().length() == 0) {
                dragMarker = null;
                dragging = false;
                return;
            }

            dragMarker = findMarker(markerId); 
            if (dragMarker == null) {
                return;
            }
            
            // A non-draggable marker clears the state, so its touches do nothing.
            if (dragMarker.isDraggable()) {
                dragging = true;
                if ((dragListener != null)) {
                    dragListener.onMarkerDragStart(dragMarker);
                }
            } else {
                dragMarker = null;
                dragging = false;
                return;
            }
        }
    };
}
