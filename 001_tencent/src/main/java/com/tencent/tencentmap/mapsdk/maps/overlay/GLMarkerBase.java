/*
 * Holds the shared state of a GL-drawn marker: bitmap and cache key, texture, a position with a
 * pending copy, and rotation, pivot, alpha and scale. Positions are double-buffered:
 * setGeoPosition writes pendingPosition, markPending flags it, and commitPending copies it into
 * position on the next draw. setAnimation wires two callbacks. The updater writes rotation, pivot,
 * alpha, scale and position as the animation runs. The finish callback calls onAnimationDone and
 * then posts listener notifications to glView's handler. draw, onDraw and onAnimationDone are
 * empty here, and GLAnimatedMarker overrides them.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;

import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import javax.microedition.khronos.opengles.GL10;

public class GLMarkerBase extends Overlay2 {

    protected IconLabel texture = null;
    protected Bitmap bitmap = null;
    /**
     * Set by markBitmapChanged when a live bitmap is stored; a subclass's loadTexture clears it
     * after uploading or rebinding.
     */
    boolean textureDirty = false;
    /**
     * Empty array used as a lock around bitmap, bitmapKey and textureDirty, shared by the thread
     * setting bitmaps and the render thread.
     */
    protected byte[] bitmapLock = new byte[0];
    protected float rotation = 0.0f;
    /**
     * True while a pivot given by onRotate has not yet been used by a draw.
     */
    protected boolean pivotSet = false;
    protected float pivotX = 0.0f;
    protected float pivotY = 0.0f;
    protected float pivotZ = -1.0f;
    protected String bitmapKey = null;
    String customKey = null;
    public int bitmapWidth = 0;
    public int bitmapHeight = 0;
    /**
     * True when pendingPosition is ready for commitPending to copy into position.
     */
    private boolean pendingTarget = false;
    protected GeoPoint position = null;
    protected GeoPoint pendingPosition = null;
    /**
     * End point handed to animations by startAnimation.
     */
    protected GeoPoint targetPosition = null;
    protected float alpha = 1.0f;
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;
    public boolean keepAlive = false;
    public boolean followCenter = false;
    public boolean clickable = true;
    protected OverlayMapView glView = null;
    public Marker marker = null;
    protected AnimationListener listener = null;
    protected Animation2 animation = null;
    /**
     * Listener calls go through glView.handler.post rather than running inline on the thread that
     * steps the animation.
     */
    private Runnable startNotifier = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAnimationStart();
            }
        }
    };
    private Runnable endNotifier = new Runnable() {
        @Override
        public void run() {
            // Rotation is reset to 0 when the end is delivered, so a finished rotation animation
            // leaves the marker unrotated.
            rotation = 0f;
            if (listener != null) {
                listener.onAnimationEnd();
            }
        }
    };
    private Animation2.AnimationCallback animationCallback = new Animation2.AnimationCallback() {
        @Override
        public void onAnimationFinish() {
            // onAnimationDone runs at once, before the end notification is queued, so a subclass's
            // next stage starts before listeners hear of the end.
            onAnimationDone();
            glView.handler.post(endNotifier);
        }

        @Override
        public void onAnimationStart() {
            glView.handler.post(startNotifier);
        }
    };
    private Animation2.AnimationUpdater updateCallback = new Animation2.AnimationUpdater() {

        @Override
        public void onRotate(float angle, float pivotx, float pivoty, float pivotz) {
            // normalise the angle into [0, 360)
            rotation = angle;
            // Example: -90 % 360 is -90, +360 gives 270, % 360 keeps 270; and 450 becomes 90, then
            // 450, then 90.
            rotation = rotation % 360;
            rotation = rotation + 360;
            rotation = rotation % 360;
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
            // Position is changed in place, so a move that arrives before the first commitPending,
            // while position is null, is dropped.
            if (position != null) {
                position.setLatitudeE6(lat);
                position.setLongitudeE6(lng);
            }
        }

        @Override
        public void onScale(float scalex, float scaley) {
            scaleX = scalex;
            scaleY = scaley;
        }
    };

    public GLMarkerBase(OverlayMapView glview) {
        glView = glview;
    }

    /**
     * Copies the values into pendingPosition and flags them at once; the change shows after the
     * next commitPending.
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

    /**
     * pendingPosition is cleared after a commit, so a later markPending without a new
     * setGeoPosition does nothing.
     */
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
            // The centre pixel makes the key change when the same Bitmap is redrawn with new
            // content there; a 64x48 bitmap samples pixel (32, 24).
            bitmapKey += "@" + bmp.getPixel(ibmpwidth/2, ibmphigh/2);
        }
    }

    public void setBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        updateBitmapKey(bmp);
        markBitmapChanged();
    }

    /**
     * A null or recycled bitmap is not marked dirty.
     */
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

    protected void draw(GL10 gl) {

    }

    /**
     * Falls back to a name built from the overlay's key field when no bitmap key has been adopted
     * yet.
     */
    protected String getTextureKey() {
        if (customKey != null) {
            return customKey;
        } else {
            return "GLMarkerOverlay-" + key;
        }
    }

    @Override
    public void onDraw(GL10 gl) {
    }

    /**
     * Hit-tests against the projected position without offsets; a non-clickable marker or one with
     * no texture reports no hit.
     */
    @Override
    public boolean onTouch(float x, float y) {
        if (!this.clickable) {
            return false;
        }
        if (texture == null) {
            return false;
        }

        DoublePoint p = glView.getProjection().toScreenLocation(position);

        boolean boHit = texture.hitTest(x, y, p);

        return boHit;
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
        texture = null;
    }

    public void setAnimation(Animation2 anim) {
        animation = anim;

        if (animation != null) {
            animation.setCallback(animationCallback);
            animation.setUpdater(updateCallback);
        }
    }

    /**
     * Animates from position to targetPosition; returns false when no animation is set, otherwise
     * the result of start.
     */
    public boolean startAnimation() {
        if (animation == null) {
            return false;
        }

        return animation.start(position, targetPosition);
    }

    /**
     * Returns true whenever an animation is attached, finished or not; a finished one requests one
     * more render so its final state is drawn.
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
}
