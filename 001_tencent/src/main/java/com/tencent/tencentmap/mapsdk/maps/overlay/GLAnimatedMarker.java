/*
 * Draws a textured marker with OpenGL at a projected geographic point or a fixed screen point, and
 * runs a three-stage animation sequence when its bitmap or position changes. advanceAnimation
 * moves animState through None, DisAppear, MarkerChanged and Appear, starting the animation held
 * in a glView field at each stage. onAnimationDone is reached through the base class finish
 * callback and calls advanceAnimation again until Appear ends. While animationDone is false,
 * setBitmap and setGeoPosition only store the new bitmap and pending position, and the change
 * stage flags them so the render thread's loadTexture and commitPending pick them up. onDraw loads
 * or rebinds the texture and then draws it, and onTouch hit-tests the same offset screen point.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

public class GLAnimatedMarker extends GLMarkerBase {

    /**
     * Pixel offsets applied to the screen point in draw and onTouch: x shifts by the mean of left
     * and right, and y moves up by top.
     */
    private float offsetLeft = 0.0f;
    private float offsetRight = 0.0f;
    private float offsetTop = 0.0f;
    /**
     * Touch position relative to the bitmap's top-left corner after the last onTouch hit, or -1
     * for both after a miss.
     */
    public int hitOffsetX = 0;
    public int hitOffsetY = 0;
    /**
     * Alternate image that loadTexture uses while pressed is true; its texture is cached under the
     * normal key plus "_press".
     */
    private Bitmap pressBitmap = null;
    /**
     * Set through updatePressed, which keeps it false while an animation sequence is unfinished.
     */
    private boolean pressed = false;
    private boolean valid = true;

    public GLAnimatedMarker(OverlayMapView glview) {
        super(glview);
        this.keepAlive = true;
    }

    private enum AnimState {
        None,
        Appear,
        DisAppear,
        MarkerChanged
    };

    /**
     * Stage of the sequence driven by advanceAnimation and onAnimationDone; None means no stage
     * has started.
     */
    private AnimState animState = AnimState.None;
    /**
     * False while a sequence runs. While it is false, setBitmap and setGeoPosition hold back their
     * dirty and pending flags, and updatePressed turns presses into false.
     */
    private boolean animationDone = false;
    private boolean animated = true;
    /**
     * Set by the caller before advanceAnimation; when false there is nothing on screen to remove,
     * so the sequence skips the disappear stage.
     */
    private boolean showing = false;
    private boolean hidden = false;
    private String title;
    private String snippet;
    private View contentView;
    /**
     * When true, draw and onTouch use (fixedX, fixedY) as the screen point instead of projecting
     * position.
     */
    private boolean fixed = false;
    private int fixedX = 0;
    private int fixedY = 0;

    /**
     * Renders one frame: commits any pending position, steps the animation, then translates,
     * rotates, fades and scales the modelview matrix around the marker's screen point before
     * drawing the texture.
     */
    @Override
    protected void draw(GL10 gl) {
        boolean boVisible = isActive();
        if (!boVisible) {
            return;
        }

        if (texture == null) {
            return;
        }


        // The pending position is copied into position here, so a position from setGeoPosition
        // shows only after markPending has flagged it.
        commitPending();
        if (position == null) {
            return;
        }

        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Steps the attached animation before position, rotation, alpha and scale are read below;
        // true means an animation is attached, which forces the colour reset at the end.
        boolean boAnimate = updateAnimation(gl);

        DoublePoint p = null;
        if (fixed) {
            p = new DoublePoint(fixedX, fixedY);
        } else {
            p = glView.getProjection().toScreenLocation(position);
        }
        double x = p.x;
        double y = p.y;

        // Example: offsetLeft -10 and offsetRight 30 move x right by 10, and offsetTop 20 moves
        // the point up 20 pixels.
        x += (double) ((offsetRight + offsetLeft) / 2);
        y -= (double) offsetTop;

        // convert screen coordinates to a view-centred system with y pointing up
        x -= (double) (glView.viewWidth / 2);
        // With viewHeight 800, a screen y of 100 becomes 400 - 100 = 300.
        y = (double) (glView.viewHeight / 2) - y;

        gl.glTranslatef((float) x, (float) y, -glView.getScale());

        if (rotation != 0.0f) {
            float px = 0.0f;
            float py = 0.0f;
            float pz = -1.0f;
            // A pivot from onRotate is used for one frame only: pivotSet is cleared, so later
            // frames rotate about (0, 0, -1) unless onRotate runs again.
            if (pivotSet) {
                px = pivotX;
                py = pivotY;
                pz = pivotZ;
                pivotSet = false;
            }

            gl.glRotatef(rotation, px, py, pz);
        }

        boolean boSetAlpha = false;
        // Alpha scales all four colour channels; alpha 0.5 draws with colour (0.5, 0.5, 0.5, 0.5).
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


        texture.draw(gl);

        gl.glPopMatrix();

        // GL colour is global state, so it is reset to opaque white after a fade or while
        // animating; otherwise overlays drawn later would be tinted.
        if (boAnimate || boSetAlpha) {
            gl.glColor4f(
                1.0f,
                1.0f,
                1.0f,
                1.0f
                );
        }
    }

    /**
     * Hit-tests the texture at the same offset screen point that draw uses, before the view-centre
     * conversion, and records where inside the bitmap the touch landed.
     */
    @Override
    public boolean onTouch(float x, float y) {

        if (texture == null) {
            return false;
        }

        DoublePoint p = null;
        if (fixed) {
            p = new DoublePoint(fixedX, fixedY);
        } else {
            p = glView.getProjection().toScreenLocation(position);
        }
        p.x += (double) ((offsetRight + offsetLeft) / 2);
        p.y -= (double) offsetTop;

        boolean boHit = texture.hitTest(x, y, p);


        if (boHit) {
            // Corner of a bitmap centred horizontally on p and sitting above it. With p (200, 300)
            // and a 40x60 bitmap, the corner is (180, 240), so a touch at (190, 250) gives offsets
            // (10, 10).
            int iLeftX = (int) (p.x) - bitmapWidth / 2;
            int iLeftY = (int) (p.y) - this.bitmapHeight;

            hitOffsetX = (int) x - iLeftX;
            hitOffsetY = (int) y - iLeftY;
        } else {
            hitOffsetX = -1;
            hitOffsetY = -1;
        }

        return boHit;
    }

    public void setOffset(float fLeft, float fRight, float fTop) {
        offsetLeft = fLeft;
        offsetRight = fRight;
        offsetTop = fTop;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    // Steps through the disappear / change / appear sequence, starting the next animation if one is set
    public synchronized void advanceAnimation(boolean boFirst) {
        // When animated is false, no animation runs. The pending bitmap and position are applied
        // at once and the sequence counts as done.
        if (!animated) {

            markBitmapChanged();
            markPending();
            animationDone = true;
            glView.getMapController().requestRender();
            return;
        }

        // A new sequence restarts from None and makes isShowing true again.
        if (boFirst) {
            animState = AnimState.None;
            hidden = false;
        }

        // With nothing on screen to fade out, the bitmap and position are applied now, and the
        // sequence jumps straight to the appear stage below.
        if (!showing) {
            animState = AnimState.MarkerChanged;
            markBitmapChanged();
            markPending();
        }

        // A finished animation left from the previous sequence is stopped and its end is reported
        // before a new one is set.
        if (boFirst) {
            if (this.animation != null && this.animation.isFinished()) {
                this.animation.stop();
                if (this.listener != null) {
                    this.listener.onAnimationEnd();
                }
            }

            if (this.listener != null) {
            }
        }

        // Each stage sets the next state, starts its animation and returns, and onAnimationDone
        // re-enters here when that animation finishes. If the stage's animation in glView is null,
        // control falls through to the next stage in the same call.
        if (animState == AnimState.None) {
            animState = AnimState.DisAppear;
            if (glView.trafficOverlay != null) {
                this.setAnimation(glView.trafficOverlay);

                this.startAnimation();
                return;
            }
        }

        if (animState == AnimState.DisAppear) {
            animState = AnimState.MarkerChanged;
            if (glView.satelliteOverlay != null) {
                this.setAnimation(glView.satelliteOverlay);
                this.startAnimation();
                return;
            } else {
                // With no change animation, the stored bitmap and position are applied at once and
                // the sequence is marked done, and execution continues into the appear stage.
                markBitmapChanged();
                markPending();
                animationDone = true;
                glView.getMapController().requestRender();
            }
        }

        if (animState == AnimState.MarkerChanged) {
            animState = AnimState.Appear;
            if (glView.indoorOverlay != null) {
                setAnimation(glView.indoorOverlay);
                startAnimation();

                return;
            }
        }
    }


    /**
     * After the change stage the stored bitmap and position are applied, after any stage but
     * Appear the sequence advances, and after Appear it is marked done. With showing true:
     * DisAppear ends and starts the change, MarkerChanged ends and applies the change, then Appear
     * ends and sets animationDone.
     */
    @Override
    protected void onAnimationDone() {

        if (animState == AnimState.MarkerChanged) {
            markBitmapChanged();
            markPending();
            glView.getMapController().requestRender();
        }
        if (animState != AnimState.Appear) {
            this.advanceAnimation(false);
        } else {
            animationDone = true;
            glView.getMapController().requestRender();
        }
    }

    public void setShowing(boolean boShow) {
        showing = boShow;
    }

    /**
     * Opens or closes the deferral window used by setBitmap, setGeoPosition and updatePressed.
     */
    public void setAnimDone(boolean boShould) {
        animationDone = boShould;
    }

    /**
     * Keeps the base key layout but ends it with the current thread's CPU time in milliseconds
     * instead of the centre pixel, so keys for the same bitmap made at different times usually
     * differ and miss earlier cache entries.
     */
    @Override
    protected void updateBitmapKey(Bitmap bmp) {
        synchronized(bitmapLock) {
            bitmap = bmp;
            bitmapKey = bmp.toString();
            if (bitmapKey == null) {
                bitmapKey = "";
            }
            // Strips the class name so that only the part after it goes into the key.
            bitmapKey = bitmapKey.replace("android.graphics.Bitmap", "");
            int ibmpwidth = bmp.getWidth();
            int ibmphigh = bmp.getHeight();
            bitmapKey += "@" + bmp.hashCode() + "@" + ibmpwidth + "@" + ibmphigh + "@" + bmp.getRowBytes();
            bitmapKey += "@" + SystemClock.currentThreadTimeMillis();
        }
    }

    /**
     * The old bitmap is recycled and the new key stored under bitmapLock, so loadTexture's locked
     * branches see the swap and the key together.
     */
    @Override
    public void setBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }

        synchronized (bitmapLock) {
            // Passing the same bitmap again does not recycle it, because it is still the one being
            // stored.
            if (bitmap != null && bitmap != bmp && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            updateBitmapKey(bmp);
        }

        // During the sequence the new bitmap is only stored. markBitmapChanged is deferred to the
        // change step or to advanceAnimation with animated false.
        if (animationDone) {
            markBitmapChanged();
        }
    }

    /**
     * End point that startAnimation passes to the animation.
     */
    public void setTargetGeo(GeoPoint geoNext) {
        targetPosition = geoNext;
    }

    /**
     * Unlike the base class, this flags the position for commitPending only once animationDone is
     * true; during a sequence the change stage flags it.
     */
    @Override
    public synchronized void setGeoPosition(GeoPoint geo) {
        if (geo == null) {
            return;
        }

        // Copies the values into the pending point instead of keeping the caller's object.
        if (pendingPosition == null) {
            pendingPosition = new GeoPoint(
                    geo.getLatitudeE6(),
                    geo.getLongitudeE6());
        } else {
            pendingPosition.setLatitudeE6(geo.getLatitudeE6());
            pendingPosition.setLongitudeE6(geo.getLongitudeE6());
        }

        if (animationDone) {
            markPending();
        }
    }

    /**
     * Clears the texture reference, recycles each bitmap that is not already recycled, and nulls
     * those fields.
     */
    public void releaseBitmaps() {
        if (texture != null) {
            texture = null;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (pressBitmap != null && !pressBitmap.isRecycled()) {
            pressBitmap.recycle();
            pressBitmap = null;
        }
    }

    public void setPressBitmap(Bitmap bmp) {
        if (pressBitmap != null && !pressBitmap.isRecycled()) {
            pressBitmap.recycle();
        }
        pressBitmap = bmp;
    }

    /**
     * Handles three cases. With no texture yet, it builds one from bitmap. With a dirty bitmap, it
     * uploads it or binds a cached id. Otherwise it rebinds the cached id each frame, using the
     * press bitmap while pressed.
     */
    public void loadTexture(GL10 gl) {
        if (texture == null) {
            synchronized (bitmapLock) {
                if (bitmap != null) {
                    // customKey takes the bitmap's key, so getTextureKey returns it, and markers
                    // with the same key share one GL texture id.
                    customKey = bitmapKey;
                    String strIconId = getTextureKey();
                    int texName = glView.glRenderer.getTextureId(strIconId);
                    texture = new IconLabel(gl, bitmap, 2, texName);
                    // An id of 0 means the renderer has nothing cached under this key, so the new
                    // texture's id is recorded for later lookups.
                    if (texName == 0) {
                        glView.glRenderer.putTextureId(strIconId, texture.getTextureId());
                    }
                    bitmapWidth = bitmap.getWidth();
                    bitmapHeight = bitmap.getHeight();
                }
            }
            return;
        }

        synchronized(bitmapLock) {
            if (textureDirty && bitmap != null && !bitmap.isRecycled()) {
                textureDirty = false;
                customKey = bitmapKey;
                String strIconId = getTextureKey();
                int texName = glView.glRenderer.getTextureId(strIconId);
                if (texName == 0) {
                    texture.loadTexture(gl, bitmap);
                    glView.glRenderer.putTextureId(strIconId, texture.getTextureId());
                } else {
                    texture.setTextureId(texName);
                }
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                return;
            }
        }

        // This clean path runs every frame. While pressed with a press bitmap, a key K becomes
        // "K_press", so the pressed image has its own cache entry and is uploaded only when that
        // entry is missing.
        String strIconId = getTextureKey();
        Bitmap mapReCreate = bitmap;
        if (pressed && pressBitmap != null) {
            strIconId = strIconId + "_press";
            mapReCreate = pressBitmap;
        }
        int texName = glView.glRenderer.getTextureId(strIconId);
        if (texName == 0) {
            texture.loadTexture(gl, mapReCreate);
            glView.glRenderer.putTextureId(strIconId, texture.getTextureId());
            bitmapWidth = mapReCreate.getWidth();
            bitmapHeight = mapReCreate.getHeight();
        } else {
            texture.setTextureId(texName);
        }
    }

    /**
     * Returns true when the requested value differs from the current flag. A press during an
     * unfinished sequence still returns true but leaves pressed false.
     */
    public boolean updatePressed(boolean press) {
        boolean boUpdate = (pressed == press);

        pressed = press;

        if (pressed && !animationDone) {
            pressed = false;
        }

        return !boUpdate;
    }

    /**
     * The texture is loaded first because draw returns early without one, so even the first
     * visible frame shows the marker.
     */
    @Override
    public void onDraw(GL10 gl) {
        boolean boVisible = isActive();

        if (!boVisible) {
            return;
        }
        loadTexture(gl);
        draw(gl);
    }

    public void setFixed(boolean boFix) {
        fixed = boFix;
    }

    public void setFixedPosition(int x, int y) {
        fixedX = x;
        fixedY = y;
    }

    /**
     * Takes the window off the screen until it is shown again (advanceAnimation from the start).
     */
    public void hide() {
        hidden = true;
        setShowing(false);
    }

    /**
     * Whether the window is on the screen: it is drawn from its first show until it is hidden.
     * (setShowing says whether a window was up before the coming one, to animate it away.)
     */
    public boolean isShowing() {
        return !hidden;
    }

    /**
     * The title, snippet and view of the marker whose window this is.
     */
    public void setContent(String title, String snippet, View view) {
        this.title = title;
        this.snippet = snippet;
        this.contentView = view;
    }

    public boolean isValid() {
        return valid;
    }
}
