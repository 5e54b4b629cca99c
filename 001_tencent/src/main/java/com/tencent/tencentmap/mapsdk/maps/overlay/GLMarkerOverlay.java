/*
 * Draws a marker icon with OpenGL from MarkerOptions, keeping its own bitmap, cache key, position
 * buffering and animation wiring instead of inheriting them. applyOptions feeds position, anchor,
 * visibility, rotation, icon, alpha and z-index through the setters. onDraw then loads or rebinds
 * the GlMarker texture, and draw places it at a fixed screen point, the map centre or the
 * projected position. An animation on a fixed marker starts from the geographic point under the
 * fixed screen point, and onMove adds how far that point has drifted since the start. The
 * animating flag, set and cleared by the start and finish callbacks, decides whether draw and
 * onTouch use the fixed point.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import javax.microedition.khronos.opengles.GL10;

public class GLMarkerOverlay extends Overlay2 {

    public GlMarker overlayTexture = null;
    protected Bitmap bitmap = null;
    boolean textureDirty = false;
    protected byte[] bitmapLock = new byte[0];
    /**
     * Anchor as a fraction of the icon, clamped to [0, 1] by setAnchor; 0.5, 0.5 is the centre.
     */
    float anchorU = 0.5f;
    float anchorV = 0.5f;
    protected float rotation = 0.0f;
    protected boolean pivotSet = false;
    protected float pivotX = 0.0f;
    protected float pivotY = 0.0f;
    protected float pivotZ = -1.0f;
    protected String bitmapKey = null;
    String customKey = null;
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;
    private boolean pendingTarget = false;
    protected GeoPoint position = null;
    protected GeoPoint pendingPosition = null;
    protected GeoPoint targetPosition = null;
    protected float alpha = 1.0f;
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;
    public boolean keepAlive = false;
    public boolean followCenter = false;
    public boolean visibleFlag = true;
    public boolean clickable = true;

    /**
     * When true and no animation is running, the marker is drawn and hit-tested at (fixedX,
     * fixedY).
     */
    private boolean useFixedPosition = false;
    private volatile boolean dragging = false;
    private int fixedX = 0;
    private int fixedY = 0;

    /**
     * True between the animation's start and finish callbacks; while true, a fixed marker is drawn
     * at its moving position instead of the fixed point.
     */
    private boolean animating = false;
    /**
     * Geographic point under the fixed screen point when the animation started; null outside such
     * an animation.
     */
    private GeoPoint animStartGeo = null;

    protected OverlayMapView glView = null;
    public Marker marker = null;

    public GLMarkerOverlay(OverlayMapView glview) {
        glView = glview;
    }

    private AnimationListener animationListener = null;
    private Animation2 animation = null;

    /**
     * Each option goes through its setter, so the position becomes pending until the next draw and
     * the icon bitmap is marked dirty for loadTexture.
     */
    public void applyOptions(MarkerOptions markOpts) {
        if (markOpts == null) {
            return;
        }

        GeoPoint geoPostion = MapUtils.toGeoPoint(markOpts.getPosition());
        setGeoPosition(geoPostion);
        setAnchor(markOpts.getAnchorU(), markOpts.getAnchorV());
        setVisible(markOpts.isVisible());
        setRotation(markOpts.getRotation());
        setIcon(markOpts.getIcon());
        setAlpha(markOpts.getAlpha());
        setZIndex(markOpts.getZIndex());
    }

    /**
     * Takes the bitmap from the descriptor's formatter; for any format type other than 7, the key
     * built by setBitmap is replaced with the formatter's own key, so the texture is cached under
     * that key.
     */
    public void setIcon(BitmapDescriptor iconDesc) {
        BitmapFormatter bmpFormat = iconDesc.getFormater();
        if (bmpFormat != null) {
            Bitmap bmpMarker = bmpFormat.getBitmap(glView.getContext());
            setBitmap(bmpMarker);

            int iFormatType = bmpFormat.getFormatType();
            if (iFormatType != 7) {
                setBitmapKey(bmpFormat.getKey());
            }
        }
    }

    /**
     * Copies the values into pendingPosition and flags them at once; draw commits them on its next
     * frame.
     */
    public synchronized void setGeoPosition(GeoPoint geo) {
        if (geo == null) {
            return;
        }

        if (pendingPosition == null) {
            pendingPosition = new GeoPoint(
                geo.getLatitudeE6(),
                geo.getLongitudeE6());
        } else {
            pendingPosition.setLatitudeE6(geo.getLatitudeE6());
            pendingPosition.setLongitudeE6(geo.getLongitudeE6());
        }

        markPending();
    }

    protected synchronized void commitPending() {
        if (pendingTarget && pendingPosition != null) {
            if (position == null) {
                position = new GeoPoint(
                    pendingPosition.getLatitudeE6(),
                    pendingPosition.getLongitudeE6());
            } else {
                position.setLatitudeE6(pendingPosition.getLatitudeE6());
                position.setLongitudeE6(pendingPosition.getLongitudeE6());
            }
            pendingTarget = false;
            pendingPosition = null;
        }
    }

    public GeoPoint getPosition() {
        return position;
    }


    public void setRotation(float fAngle) {
        rotation = fAngle;
    }

    /**
     * Example: (1.4, -0.2) becomes (1.0, 0.0). An existing texture is updated at once, and
     * loadTexture also reapplies the anchor each frame.
     */
    public void setAnchor(float fU, float fV) {
        if (fU > 1.0f) {
            fU = 1.0f;
        } else if (fU < 0.0f) {
            fU = 0.0f;
        }

        if (fV > 1.0f) {
            fV = 1.0f;
        } else if (fV < 0.0f) {
            fV = 0.0f;
        }

        anchorU = fU;
        anchorV = fV;

        if (overlayTexture != null) {
            overlayTexture.setAnchor(anchorU, anchorV);
        }
    }


    /**
     * Replaces the key under bitmapLock so that loadTexture's locked dirty branch sees it together
     * with the bitmap.
     */
    private void setBitmapKey(String strkey) {
        synchronized(bitmapLock) {
            bitmapKey = strkey;
        }
    }

    // Builds the texture cache key from the bitmap's identity, size and centre pixel
    protected void updateBitmapKey(Bitmap bmp) {
        synchronized(bitmapLock) {
            bitmap = bmp;
            bitmapKey = bmp.toString();
            if (bitmapKey == null) {
                bitmapKey = "";
            }
            bitmapKey = bitmapKey.replace("android.graphics.Bitmap", "");
            int ibmpwidth = bmp.getWidth();
            int ibmphigh = bmp.getHeight();
            bitmapKey += "@" + bmp.hashCode() + "@" + ibmpwidth + "@" + ibmphigh + "@" + bmp.getRowBytes();
            bitmapKey += "@" + bmp.getPixel(ibmpwidth/2, ibmphigh/2);
        }
    }

    /**
     * The previous bitmap is not recycled here, and the texture is marked dirty whenever the new
     * bitmap is live.
     */
    public void setBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        updateBitmapKey(bmp);
        markBitmapChanged();
    }

    public void markBitmapChanged() {
        synchronized(bitmapLock) {
            if (bitmap != null && !bitmap.isRecycled()) {
                textureDirty = true;
            }
        }
    }

    public synchronized void markPending() {
        if (pendingPosition != null) {
            pendingTarget = true;
        }
    }

    /**
     * Renders one frame: commits a pending position, steps the animation, picks the screen point,
     * then translates, rotates, fades and scales before drawing.
     */
    protected void draw(GL10 gl) {
        if (overlayTexture == null) {
            return;
        }


        commitPending();
        if (position == null) {
            return;
        }

        gl.glPushMatrix();
        gl.glLoadIdentity();

        boolean boAnimate = updateAnimation(gl);
        

        DoublePoint p = null;
        // The fixed point is used only while no animation runs, so during an animation the moving
        // position is projected instead. followCenter pins the icon to the map centre.
        if (useFixedPosition && !animating) {
            p = new DoublePoint(fixedX, fixedY);
        } else if (followCenter) {
            p = glView.getProjection().toScreenLocation(glView.getCenterGeoPoint());
        } else {
            p = glView.getProjection().toScreenLocation(position);
        }
        double x = p.x;
        // Screen y grows downward, so it is flipped against the view height: with viewHeight 800,
        // a p.y of 100 gives 700.
        double y = glView.viewHeight - p.y;

        gl.glTranslatef((float)x, (float)y, 0);

        if (rotation != 0.0f) {
            float px = 0.0f;
            float py = 0.0f;
            float pz = -1.0f;
            if (pivotSet) {
                px = pivotX;
                py = pivotY;
                pz = pivotZ;
                pivotSet = false;
            }

            // The map's rotation is added only when the marker's own rotation is non-zero; a
            // marker at rotation 0 is not turned with the map.
            gl.glRotatef(rotation + glView.getMapState().getRotation(), px, py, pz);
        }

        boolean boSetAlpha = false;
        if (alpha != 1.0f) {
            gl.glColor4f(
                alpha,
                alpha,
                alpha,
                alpha
            );

            boSetAlpha = true;
        }

        if (scaleX != 1.0f || scaleY != 1.0f) {
            gl.glScalef(scaleX, scaleY, 1.0f);
        }

        overlayTexture.draw(gl);
        gl.glPopMatrix();

        // GL colour is global state, so it returns to opaque white after a fade or an animation
        // frame so later overlays are not tinted.
        if (boSetAlpha || boAnimate) {
            gl.glColor4f(
                1.0f,
                1.0f,
                1.0f,
                1.0f
            );
        }
    }

    /**
     * Handles three cases. On the first call, it builds a GlMarker with the anchor and any cached
     * id. For a dirty bitmap, it uploads it or binds the cached id while passing the bitmap along.
     * Otherwise it rebinds the cached id for the current key each frame.
     */
    public void loadTexture(GL10 gl) {
        if (overlayTexture == null) {
            synchronized(bitmapLock) {

                if (bitmap != null) {
                    customKey = bitmapKey;
                    String strIconId = getTextureKey();
                    int texName = glView.glRenderer.getTextureId(strIconId);
                    overlayTexture = new GlMarker(gl, bitmap, anchorU, anchorV, texName, glView);
                    if (texName == 0) {
                        glView.glRenderer.putTextureId(strIconId, overlayTexture.getTextureId());
                    }
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                }
            }
            return;
        }

        overlayTexture.setAnchor(anchorU, anchorV);
        
        synchronized(bitmapLock) {
            if (textureDirty && bitmap != null && !bitmap.isRecycled()) {
                textureDirty = false;
                customKey = bitmapKey;
                String strIconId = getTextureKey();
                int texName = glView.glRenderer.getTextureId(strIconId);
                if (texName == 0) {
                    overlayTexture.setBitmapWithGl(gl, bitmap);
                    glView.glRenderer.putTextureId(strIconId, overlayTexture.getTextureId());
                } else {
                    overlayTexture.setTextureId(texName);
                    overlayTexture.setBitmap(bitmap);
                }
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                return;
            }
        }
        // Clean path: if the renderer has no id for this key, the bitmap is uploaded again and
        // registered.
        String strIconId = getTextureKey();
        int texName = glView.glRenderer.getTextureId(strIconId);
        if (texName == 0) {
            overlayTexture.setBitmapWithGl(gl, bitmap);
            glView.glRenderer.putTextureId(strIconId, overlayTexture.getTextureId());
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } else {
            overlayTexture.setTextureId(texName);
        }
    }

    protected String getTextureKey() {
        if (customKey != null) {
            return customKey;
        } else {
            return "GLMarkerOverlay-" + key;
        }
    }

    @Override
    public void onDraw(GL10 gl) {
        boolean boVisible = isActive();

        if (!boVisible) {
            return;
        }
        loadTexture(gl);
        draw(gl);
    }

    /**
     * Chooses the screen point the same way draw does, so touches hit where the icon was drawn;
     * returns false when not clickable, with no texture, or before any position is committed.
     */
    @Override
    public boolean onTouch(float x, float y) {

        if (!this.clickable) {
            return false;
        }
        if (overlayTexture == null) {
            return false;
        }

        if (position == null) {
            return false;
        }

        DoublePoint p = null;
        if (useFixedPosition && !animating) {
            p = new DoublePoint(fixedX, fixedY);
        } else if (followCenter) {
            p = glView.getProjection().toScreenLocation(glView.getCenterGeoPoint());
        } else {
            p = glView.getProjection().toScreenLocation(position);
        }
        boolean boHit = overlayTexture.hitTest(x, y, p);

        return boHit;
    }

    public float getTextureWidth() {
        return overlayTexture.getLeft();
    }

    public float getTextureHeight() {
        return overlayTexture.getRight();
    }

    public float getTextureDensity() {
        return overlayTexture.getTop();
    }

    @Override
    public boolean isActive() {
        return visible;
    }

    @Override
    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void release() {
        glView = null;
        position = null;
        overlayTexture = null;
    }

    public void setAnimation(Animation2 animate) {
        animation = animate;

        if (animation != null) {
            animation.setCallback(animationCallback);
            animation.setUpdater(updateCallback);
        }
    }

    /**
     * A fixed marker starts from the geographic point under (fixedX, fixedY), saved in
     * animStartGeo so onMove can follow map movement; any other marker starts from position. Both
     * end at targetPosition.
     */
    public boolean startAnimation() {
        if (animation == null) {
            return false;
        }

        GeoPoint fromLocation = position;
        if (useFixedPosition) {
            fromLocation = glView.getProjection().fromScreenLocation(new DoublePoint(fixedX, fixedY));
            animStartGeo = new GeoPoint(fromLocation);
        }
        return animation.start(fromLocation, targetPosition);
    }

    /**
     * True whenever an animation is attached; a finished one requests one more render.
     */
    protected boolean updateAnimation(GL10 gl) {
        if (animation != null) {
            animation.step();
            boolean isAnimFinished = animation.isFinished();
            if (isAnimFinished) {
                glView.getMapController().requestRender();
            }

            return true;
        }

        return false;
    }

    protected void onAnimationDone() {
    }

    private Runnable startNotifier = new Runnable() {
        @Override
        public void run() {
            if (animationListener != null) {
                animationListener.onAnimationStart();
            }
        }
    };

    private Runnable endNotifier = new Runnable() {
        @Override
        public void run() {
            if(animationListener!=null) {
                animationListener.onAnimationEnd();
            }
        }
    };

    /**
     * The finish callback clears animStartGeo and animating, so the next draw returns to the fixed
     * screen point. The start callback sets animating before the listener is notified.
     */
    private Animation2.AnimationCallback animationCallback = new Animation2.AnimationCallback() {

        @Override
        public void onAnimationFinish() {
            onAnimationDone();
            animStartGeo = null;
            glView.handler.post(endNotifier);
            animating = false;
        }

        @Override
        public void onAnimationStart() {
            animating = true;
            glView.handler.post(startNotifier);
        }
    };

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setClickable(boolean click) {
        this.clickable = click;
    }

    @Override
    public void setZIndex(float index) {
        zIndex = index;
    }

    public float getRotation() {
        return rotation;
    }

    private Animation2.AnimationUpdater updateCallback = new Animation2.AnimationUpdater() {
        @Override
        public void onRotate(float angle, float pivotx, float pivoty, float pivotz) {
            rotation = angle;
            pivotX = pivotx;
            pivotY = pivoty;
            pivotZ = pivotz;

            pivotSet = true;
        }

        @Override
        public void onAlpha(float alph) {
            alpha = alph;
        }

        @Override
        public void onMove(int lat, int lng) {
            if (position != null) {
                int dLat = 0;
                int dLon = 0;
                // a fixed-position marker moves by the offset of its screen point since the animation started
                if (animating && animStartGeo != null) {
                    // Example: if the map moves so that the fixed point now lies 500 E6 units
                    // further north than at the start, the latitude gets +500, keeping the marker
                    // aligned with that screen point.
                    GeoPoint current = glView.getProjection().fromScreenLocation(new DoublePoint(fixedX, fixedY));
                    dLat = current.getLatitudeE6() - animStartGeo.getLatitudeE6();
                    dLon = current.getLongitudeE6() - animStartGeo.getLongitudeE6();
                }

                position.setLatitudeE6(lat + dLat);
                position.setLongitudeE6(lng + dLon);
            }
        }

        // The parameter scaleY hides the field, so the field is reached through the outer
        // instance.
        @Override
        public void onScale(float scalex, float scaleY) {
            scaleX = scalex;
            GLMarkerOverlay.this.scaleY = scaleY;
        }
    };

    /**
     * Whether the marker shows an info window when tapped.
     */
    public boolean isInfoWindowEnabled() {
        return marker != null && marker.isInfoWindowEnable();
    }

    /**
     * Title and snippet come from the attached Marker; each is null when no marker is attached.
     */
    public String getInfoWindowTitle() {
        return marker == null ? null : marker.getTitle();
    }

    public String getInfoWindowSnippet() {
        return marker == null ? null : marker.getSnippet();
    }

    /**
     * The marker's own info window view; the map builds one from the title and snippet when
     * there is none.
     */
    public View getInfoWindowView() {
        return null;
    }

    /**
     * Whether the marker is being dragged; a dragged marker's info window follows it rather than
     * staying at the fixed screen point.
     */
    public boolean isDragging() {
        return dragging;
    }

    public boolean isFixedPosition() {
        return useFixedPosition;
    }

    /**
     * Returns a new Point on each call, so callers can change it without moving the marker.
     */
    public Point getFixedPoint() {
        return new Point(fixedX, fixedY);
    }

    @Override
    public boolean isDirected() {
        return true;
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean hasTexture() {
        return overlayTexture != null;
    }
}
