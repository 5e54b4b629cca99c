/*
 * Draws a GL map view's overlays and screen widgets and routes touch input to them. Overlays live
 * in one list ordered by z-index, which sets draw order, and also in one of three category lists
 * (markers, polylines, others) used for tap tests; lockObject guards these lists and most reads
 * and writes of selectedId. Each frame, onDrawFrame draws every overlay, then the selected one
 * last, then its info window, then the compass, label, debug-marker and scale-bar layers and the
 * auth-failure tip. A single tap tries the compass, then the info window, then overlays from
 * topmost down, then the map click listener. attachContext must run before the GL surface exists,
 * because onSurfaceCreated and onDrawFrame use glRenderer, which only attachContext sets.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.tencent.map.lib.gl.TextureCache;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.engine.DebugMarkerOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.AnimationListener;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OverlayMapView extends MapConfigManager implements MapEngine2.FrameListener
{
   private final static String TAG = OverlayMapView.class.getSimpleName();
   /**
    * Monitor shared by adding, removing, drawing and hit-testing overlays and by selection
    * changes; it is public, so outside callers can hold it across several of these calls.
    */
   public byte[] lockObject = new byte[0];
   /**
    * Key of the selected overlay, which is drawn last and owns the info window; an empty or blank
    * string means nothing is selected.
    */
   private String selectedId = "";
   public GLAnimatedMarker infoWindow = null;
   public Animation2 trafficOverlay = null;
   public Animation2 indoorOverlay = null;
   public Animation2 satelliteOverlay = null;
   public Animation2 roadOverlay = null;
   public AnimationListener animationListener = null;
   /**
    * Kept ordered by ascending z-index through the insert position chosen in addOverlay and
    * setOverlayZIndex. Draw order follows list order, so later entries appear on top. Keys are
    * decimal strings assigned in addOverlay.
    */
   private ArrayList<Overlay2> overlays = new ArrayList<Overlay2>();
   /**
    * Each added overlay also goes into exactly one of these three lists, re-sorted by z-index on
    * every add. handleTap scans them from the end, so the highest z-index is tested first.
    */
   private List<Overlay2> markerOverlays = new ArrayList<Overlay2>();
   private List<Overlay2> polyOverlays = new ArrayList<Overlay2>();
   private List<Overlay2> otherOverlays = new ArrayList<Overlay2>();
   /**
    * Looked up with overlay.getClass(), so a handler only matches overlays of exactly that runtime
    * class, not subclasses.
    */
   private Map<Class<? extends Overlay2>, TapListener2> overlayHandlers = new HashMap<Class<? extends Overlay2>, TapListener2>();
   private List<SizeChangedListener> sizeChangedListeners = null;
   /**
    * 地图点击事件回调接口
    */
   public TencentMap.OnMapClickListener mapClickListener = null;
   /**
    * marker长按及触摸事件回调接口
    */
   public MarkerManager.MarkerDragHandler touchListener = null;
   /**
    * marker点击事件回调接口
    */
   public TencentMap.OnMarkerClickListener markerClickListener = null;
   /**
    * InfoWindow点击事件事件回调接口
    */
   public TencentMap.OnInfoWindowClickListener infoWindowClickListener = null;
   /**
    * 与此地图视图的相机位置更改相关的事件的侦听器。
    */
   public TencentMap.OnCameraChangeListener cameraChangeListener = null;
   /**
    * 地图长按事件回调接口
    */
   public TencentMap.OnMapLongClickListener mapLongClickListener = null;
   /**
    * 与此地图视图的地图装载事件的相关的事件的侦听器。
    */
   public TencentMap.OnMapLoadedCallback mapLoadedCallback = null;
   private final IconHolder compassOverlay;
   /**
    * GL coordinates with the origin at the view centre and y pointing up, recomputed in
    * drawCompass on every frame that shows the compass.
    */
   private float compassX = 100;
   private float compassY = 100;
   private boolean compassEnabled = true;
   /**
    * After the constructor this is the distance in pixels from the left and top view edges to the
    * compass centre: 10 dp plus half the icon width. For example, density 2 and a 48 px icon give
    * 20 + 24 = 44.
    */
   private int compassMargin = 10;
   /**
    * Pixels added below compassMargin; both drawCompass and hitCompass use it, so the drawn icon
    * and its hit box move together.
    */
   private int extraPadding = 0;
   private IconHolder authFailOverlay = null;
   public LogoOverlay labelLayer = null;
   public DebugMarkerOverlay buildingLayer = null;
   public ScaleBarRenderer indoorLayer = null;
   /**
    * When false, drawOverlays skips the label layer and passes false to the scale-bar layer;
    * overlays in the list are still drawn.
    */
   private boolean overlayVisible = true;
   /**
    * Lets the selected overlay be drawn even when it is not active.
    */
   private boolean forceTapOverlay = false;
   private TencentMapGestureListener gestureListener = null;
   /**
    * Drawn from onFrame. It is replaced or cleared only by tasks queued on the map controller, so
    * the swap happens between frames.
    */
   private TileOverlay glOverlay;
   private float density = 0.0f;

   /**
    * Builds the compass icon and the three screen layers, then wires gesture, idle, gesture-rule
    * and scale-level listeners into the controller and starts the 10-second refresh loop. The
    * layer fields are still null from their initializers here, so each null check passes and every
    * layer is created.
    */
   public OverlayMapView(Context context)
   {
      super(context);
      compassOverlay = new IconHolder();
      Bitmap compassBmp = MapUtils.loadAssetBitmap(context, "compass.png");
      compassBmp = MapUtils.scaleBitmap(compassBmp);
      // A compound assignment casts the float product back to int, so the pixel margin is
      // truncated.
      compassMargin *= context.getResources().getDisplayMetrics().density;
      compassMargin += compassBmp.getWidth() / 2;
      compassOverlay.setIcon(false, compassBmp, "compass", 1);
      if (labelLayer == null)
      {
         labelLayer = new LogoOverlay();
      }
      if (buildingLayer == null)
      {
         buildingLayer = new DebugMarkerOverlay(context);
      }
      if (indoorLayer == null)
      {
         indoorLayer = new ScaleBarRenderer(context,this,labelLayer);
      }
      // From here on, single taps, long presses and other gestures reach gestureDetectorListener.
      addListener(gestureDetectorListener);
      // uiSettings reads the enable flags live, so the setters below take effect without
      // registering again.
      getMapController().setIdleListener(idleListener);
      getMapController().setGestureRule(uiSettings);
      getMapController().addMapStatusListener(scaleLevelListener);
      if (handler == null)
      {
         // A no-argument Handler binds to the Looper of the thread running the constructor;
         // refreshRunnable and stableRunnable run there.
         handler = new Handler();
      }
      handler.postDelayed(refreshRunnable, 10000);
      density = context.getResources().getDisplayMetrics().density;
      addFrameListener(this);
      // The world's tiles, drawn where the map's own data ends. Nothing draws yet, so it is put
      // in place at once rather than through setGlOverlay's swap on the next frame.
      glOverlay = new TileOverlay(this, TileUrlProvider.getInstance());
   }

   /**
    * Must be called before the GL surface is created, since both onSurfaceCreated and onDrawFrame
    * dereference glRenderer.
    */
   public void attachContext(Context mapActivity)
   {
      // The engine receives the application context. It is initialised before super.updateConfig(),
      // and glRenderer is fetched afterwards.
      initializeEngine(mapActivity.getApplicationContext());
      super.updateConfig();
      glRenderer = getGlContext();
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config)
   {
      // A new surface can come with a new GL context in which earlier texture names are invalid,
      // so the texture cache is emptied here.
      super.onSurfaceCreated(gl, config);
      glRenderer.clear();
   }

   @Override
   public void onDrawFrame(GL10 gl)
   {
      // The base map is drawn first and overlays go over it. Leftover textures are then deleted,
      // and a requested capture reads the finished frame last, so the captured bitmap includes
      // every overlay.
      super.onDrawFrame(gl);

      //在Texture贴图前使用正确的透明混合参数
      gl.glBlendFunc(gl.GL_ONE, gl.GL_ONE_MINUS_SRC_ALPHA);
      // An opaque white colour leaves modulated texture colours unchanged. Overlays are then drawn
      // with standard alpha blending.
      gl.glColor4f(1, 1, 1, 1);
      gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);

      drawOverlays(gl);
      // Texture deletion is issued here, on the render thread, where the GL context is current.
      glRenderer.deleteTextures(gl);

      // bitmapHandler is non-null only after setBitmapCallback, and captureFrame clears it, so
      // each request yields exactly one bitmap.
      if (bitmapHandler != null)
      {
         captureFrame(gl);
      }
      // Nothing in this class sets renderPending back to true, so this issues one requestRender,
      // on the first frame drawn.
      scheduleRender();
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height)
   {
      super.onSurfaceChanged(gl, width, height);
      viewWidth = width;
      viewHeight = height;
      // The centre pixel is the surface size times the ratio. For example, 1080×1920 with the
      // default 0.5 ratios gives (540, 960). The offset below uses compassRatioX/Y the same way.
      int ix = (int)(viewWidth * centerRatioX);
      int iy = (int)(viewHeight * centerRatioY);
      setCenterPixelXY(ix, iy);

      int ix2D = (int)(viewWidth * compassRatioX);
      int iy2D = (int)(viewHeight * compassRatioY);
      setOffsetXY(ix2D, iy2D);

      // Called after the new sizes and pixels are stored, so the callback reads the updated
      // values.
      if (sizeListener != null)
      {
         sizeListener.onUpdate();
      }
   }

   private boolean renderPending = true;

   public void scheduleRender()
   {
      if (renderPending)
      {
         renderPending = false;
         requestRender();
      }
   }

   private Handler bitmapHandler;
   private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

   /**
    * Arms a one-shot frame capture. refresh makes the controller redraw, so onDrawFrame runs and
    * delivers the bitmap as message 0 on the given handler.
    */
   public void setBitmapCallback(Handler handler, Bitmap.Config config)
   {
      bitmapHandler = handler;
      this.bitmapConfig = config;
      getMapController().refresh();
   }

   /**
    * glReadPixels returns rows bottom-up, while Bitmap rows run top-down. With the bytes landing
    * little-endian, each int reads as ABGR and Bitmap expects ARGB. For example, opaque red reads
    * as 0xFF0000FF: cb = 0x00 and cr = 0xFF0000, giving 0xFFFF0000.
    */
   private void captureFrame(GL10 gl)
   {
      int w = viewWidth;
      int h = viewHeight;
      // Two full-frame int arrays are allocated per capture. At 1080×1920 that is about 2.07
      // million ints, roughly 8.3 MB each.
      int[] glBuf = new int[w * h];
      int[] dstBuf = new int[w * h];
      IntBuffer buf = IntBuffer.wrap(glBuf);
      buf.position(0);
      gl.glReadPixels(0, 0, w, h, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, buf);
      // flip vertically and swap the red and blue channels
      for (int i = 0; i < h; i++)
      {
         for (int j = 0; j < w; j++)
         {
            int color = glBuf[i * w + j];
            int cb = ((color >> 16) & 0xff);
            int cr = ((color << 16) & 0xff0000);
            dstBuf[(h - i - 1) * w + j] = (color & 0xff00ff00) | cr | cb;
         }
      }
      Bitmap bmp = Bitmap.createBitmap(dstBuf, w, h, bitmapConfig);
      bitmapHandler.sendMessage(bitmapHandler.obtainMessage(0, bmp));
      // Clearing the handler ends the request, so the next frame does not capture again.
      bitmapHandler = null;
   }

   /**
    * The compass is drawn only while the map is rotated or skewed. Its centre is placed at the
    * top-left margin in centre-origin coordinates. For example, on a 1080×1920 view with margin 44
    * and no padding: x = 44 − 540 = −496, y = 960 − 44 = 916. The push/pop pair keeps this
    * transform from leaking into later widgets.
    */
   private void drawCompass(GL10 gl)
   {
      gl.glPushMatrix();
      float fRotate = getMapController().getRotate();
      float fSkew = getMapController().getSkew();
      if (fSkew != 0 || fRotate != 0)
      {
         compassX = compassMargin - viewWidth / 2;
         compassY = viewHeight / 2 - compassMargin - extraPadding;
         gl.glTranslatef(compassX, compassY, -getScale());
         // Rotates the icon about the negative z axis by the map rotation, so it turns with the
         // map.
         gl.glRotatef(fRotate, 0, 0, -1);

         compassOverlay.getTexture(gl, this, false).draw(gl);
      }
      gl.glPopMatrix();
   }

   /**
    * The text size is 60% of the view width divided by 11, clamped to at least 1. For example, a
    * width of 1080 gives 648 / 11 = 58. The bitmap is as wide as the wider line plus 2 and twice
    * the taller line's height plus 2, so it is never zero-sized. Each line is centred
    * horizontally, and the second baseline sits two line heights plus 2 pixels down.
    */
   private Bitmap createAuthFailBitmap()
   {
      String strTip = "鉴权失败,请到腾讯";
      String strTip2 = "地图官网申请开发密钥";
      Paint paintDraw = new Paint();
      int iWindowWidth = (int)(viewWidth * 0.6);
      int iTextSize = iWindowWidth / 11;
      if (iTextSize < 1)
      {
         iTextSize = 1;
      }
      paintDraw.setTextSize(iTextSize);
      paintDraw.setColor(0xffff0000);
      Rect rectBound1 = new Rect();
      paintDraw.getTextBounds(strTip, 0, strTip.length(), rectBound1);
      Rect rectBound2 = new Rect();
      paintDraw.getTextBounds(strTip2, 0, strTip2.length(), rectBound2);
      int iBitmapWidth = rectBound1.width() > rectBound2.width() ? rectBound1.width() : rectBound2.width();
      int iBitmapHight = rectBound1.height() > rectBound2.height() ? rectBound1.height() : rectBound2.height();
      Bitmap mapTip = Bitmap.createBitmap(iBitmapWidth + 2, iBitmapHight * 2 + 2, Bitmap.Config.ARGB_8888);

      Canvas canTip = new Canvas(mapTip);

      int iWritePlace_width = (iBitmapWidth - rectBound1.width()) / 2;
      canTip.drawText(strTip, iWritePlace_width, rectBound1.height(), paintDraw);
      iWritePlace_width = (iBitmapWidth - rectBound2.width()) / 2;
      canTip.drawText(strTip2, iWritePlace_width, rectBound2.height() * 2 + 2, paintDraw);
      return mapTip;
   }

   /**
    * Draws nothing unless the auth result is FAIL. The bitmap is built once, on the first failing
    * frame, so its size follows the view width at that moment. The identity matrix set in
    * drawOverlays plus a z-only translate places it at the view centre.
    */
   private void drawAuthFailTip(GL10 gl)
   {
      if (MapUtils.authResult != MapUtils.AuthResult.FAIL)
      {
         return;
      }
      Bitmap mapTip;
      if (authFailOverlay == null)
      {
         mapTip = createAuthFailBitmap();
         if(mapTip == null){
        	 return;
         }
         authFailOverlay = new IconHolder();
         authFailOverlay.setIcon(false, mapTip, "authentionfailtip", 1);
      }
      gl.glPushMatrix();
      gl.glTranslatef(0, 0, -getScale());
      authFailOverlay.getTexture(gl, this, false).draw(gl);
      gl.glPopMatrix();
   }

   /**
    * boLock only chooses whether the update runs under lockObject; both branches do the same work.
    * A blank or whitespace-only id clears the selection and hides the info window, while null is
    * stored without hiding it.
    */
   public void setSelectedId(String strId, boolean boLock)
   {
      if (boLock)
      {
         synchronized (lockObject) {
            selectedId = strId;
            if (selectedId != null && selectedId.trim().length() == 0) {
               if (infoWindow != null) {
                  infoWindow.hide();
               }
            }
         }
      }
      else
      {
         selectedId = strId;
         if (selectedId != null && selectedId.trim().length() == 0) {
            if (infoWindow != null) {
               infoWindow.hide();
            }
         }
      }
   }

   /**
    * Returns null when nothing is selected or the key is not found. Otherwise the selected overlay
    * is cast to GLMarkerOverlay, so this expects a marker to be selected.
    */
   public GeoPoint getSelectedMarkerPosition()
   {
      synchronized (lockObject)
      {
         if (selectedId == null || selectedId.trim().length() == 0)
         {
            return null;
         }
         Overlay2 overlay2 = convertTileUrl(selectedId);
         if (overlay2 == null)
         {
            return null;
         }

         GLMarkerOverlay markerOverlay = (GLMarkerOverlay)overlay2;
         return markerOverlay.getPosition();
      }
   }

   public String getSelectedId()
   {
      // Read without taking lockObject.
      return selectedId;
   }

   /**
    * Inserts before the first keyed overlay whose z-index is greater than or equal to the new one,
    * so it lands beneath existing overlays of equal z. For example, z-values [1,2,2,5] plus a new
    * 2 gives index 1. Its key becomes the largest numeric key plus one: keys "3" and "7" give "8",
    * and an empty list gives "1". Any earlier key is overwritten. A non-numeric key already in the
    * list makes Integer.parseInt throw.
    */
   public boolean addOverlay( Overlay2 overlayAdd)
   {
      if (overlayAdd == null)
      {
         return false;
      }
      Overlay2 glOverlay2 = null;
      String strId = "";
      int iCurId = 0;
      int iMaxId = 0;
      boolean boAddResult = false;
      int locateIndex = 0;
      boolean boHasLocate = false;
      synchronized (lockObject)
      {
         int iOverlaySize = overlays.size();
         locateIndex = iOverlaySize;
         for (int i = 0; i < iOverlaySize; i++)
         {
            glOverlay2 = overlays.get(i);
            if (glOverlay2 == null)
            {
               continue;
            }
            strId = glOverlay2.key;
            if (strId == null || strId.equals(""))
            {
               continue;
            }
            // Overlays with no key are skipped here, so they affect neither the insert position
            // nor the next key.
            if (!boHasLocate && glOverlay2.getZIndex() >= overlayAdd.getZIndex())
            {
               locateIndex = i;
               boHasLocate = true;
            }
            iCurId = Integer.parseInt(strId);
            if (iCurId > iMaxId)
            {
               iMaxId = iCurId;
            }
         }
         glOverlay2 = null;
         ++iMaxId;
         overlayAdd.key = "" + iMaxId;
         overlays.add(locateIndex, overlayAdd);
         boAddResult = true;
         // GLMarkerOverlay and MarkerOverlay both count as markers for tap order. Collections.sort
         // is stable, so among equal z-values the newest overlay ends up last and is tested first
         // by handleTap.
         if (overlayAdd instanceof GLMarkerOverlay || overlayAdd instanceof MarkerOverlay) {
            markerOverlays.add(overlayAdd);
            Collections.sort(markerOverlays, zOrderComparator);
         } else if (overlayAdd instanceof PolylineOverlay2) {
            polyOverlays.add(overlayAdd);
            Collections.sort(polyOverlays, zOrderComparator);
         } else {
            otherOverlays.add(overlayAdd);
            Collections.sort(otherOverlays, zOrderComparator);
         }
      }
      return boAddResult;
   }

   /**
    * Removes the first overlay whose key matches and returns it, or null when none matches. It is
    * released only when removeOverlay is true, so a caller passing false takes over the still-live
    * overlay.
    */
   public Overlay2 removeOverlay(String id, boolean removeOverlay)
   {
      if (TextUtils.isEmpty(id)) {
         return null;
      }
      Overlay2 glOverlay2 = null;
      boolean found = false;
      synchronized (lockObject)
      {
         int iSize = overlays.size();
         for (int i = 0; i < iSize; i++)
         {
            glOverlay2 = overlays.get(i);
            if (glOverlay2 == null || !TextUtils.equals(glOverlay2.key, id))
            {
               continue;
            }
            found = true;
            boolean removed = overlays.remove(glOverlay2);
            if(removed && removeOverlay) {
                glOverlay2.release();
            }
            // The loop stops right after removing, so the iSize taken before removal is never used
            // past the shrunk list.
            break;
         }
         if (!found)
         {
            glOverlay2 = null;
         }
         // When nothing matched, these calls are given null. addOverlay never stores null, so they
         // change nothing.
         markerOverlays.remove(glOverlay2);
         polyOverlays.remove(glOverlay2);
         otherOverlays.remove(glOverlay2);
      }
      return glOverlay2;
   }

   /**
    * Replaces any handler already registered for the class. The map is not guarded by lockObject.
    */
   public void registerOverlayHandler(Class<? extends Overlay2> clz, TapListener2 handler) {
      overlayHandlers.put(clz, handler);
   }

   public TapListener2 getOverlayHandler(Class<? extends Overlay2> clz) {
      return overlayHandlers.get(clz);
   }

   public TapListener2 removeOverlayHandler(Class<? extends Overlay2> clz) {
      return overlayHandlers.remove(clz);
   }

   /**
    * Listeners are called in registration order, skipping nulls. Every overlay is then marked
    * dirty under the lock, and the label and scale-bar layers get the new size.
    */
   private void onViewSizeChanged(int width, int height)
   {
      if (sizeChangedListeners != null)
      {
         int iSize = sizeChangedListeners.size();
         SizeChangedListener sizeChangedListener = null;
         for (int i = 0; i < iSize; i++)
         {
            sizeChangedListener = sizeChangedListeners.get(i);
            if (sizeChangedListener == null)
            {
               continue;
            }
            sizeChangedListener.onSizeChanged(width, height);
         }
         sizeChangedListener = null;
      }
      if (lockObject != null && overlays != null)
      {
         synchronized (lockObject)
         {
            for (Overlay2 overlay2 : overlays)
            {
               overlay2.markDirty();
            }
         }
      }
      if (labelLayer != null)
      {
         labelLayer.resize(width, height, getContext());
      }
      if (indoorLayer != null)
      {
         indoorLayer.setViewSize(width, height);
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
   {
      // Android calls this with the view's own size on the UI thread; viewWidth and viewHeight are
      // set separately in onSurfaceChanged on the GL thread.
      super.onSizeChanged(w, h, oldw, oldh);
      onViewSizeChanged(w, h);
   }

   /**
    * A marker hit is tried only when touchListener is set, and only that case returns true.
    * getMarkerIdAt returns an empty string for a press on the info window, which counts as no
    * marker, so the map long-click listener fires instead. The map long-click path returns false,
    * so gestureListener also receives the press.
    */
   private boolean handleLongPress(float x, float y)
   {
      if (touchListener != null)
      {
         String strMarkerId = null;
         strMarkerId = getMarkerIdAt(x, y);
         if (strMarkerId == null || strMarkerId.trim().length() == 0)
         {
            //do nothing
         }
         else
         {
            touchListener.onMarkerSelected(strMarkerId);
            return true;
         }
      }

      //Map LongClick Listener
      if (mapLongClickListener != null)
      {
         DoublePoint doublePt = new DoublePoint(x, y);
         GeoPoint geoPt = getProjection().fromScreenLocation(doublePt);
         LatLng latlng = MapUtils.toLatLng(geoPt);
         mapLongClickListener.onMapLongClick(latlng);
         doublePt = null;
         geoPt = null;
         latlng = null;
      }
      return false;
   }

   /**
    * Creates the list on first use. Null and already-present listeners, compared with equals, are
    * ignored.
    */
   public void addSizeChangedListener(SizeChangedListener listner)
   {
      if (listner == null)
      {
         return;
      }

      if (sizeChangedListeners == null)
      {
         sizeChangedListeners = new ArrayList<SizeChangedListener>();
      }

      if (sizeChangedListeners.contains(listner))
      {
         return;
      }

      sizeChangedListeners.add(listner);
   }

   /**
    * Inside the lock, overlays are drawn in list order except the selected one, which is drawn
    * afterwards so it sits on top. A selected overlay that is inactive is not drawn at all unless
    * forceTapOverlay is set. The info window is drawn only when it is showing and the selected
    * overlay was drawn.
    */
   private void drawOverlays(GL10 gl)
   {
      synchronized (lockObject)
      {
         Overlay2 overlayOntaped = null;
         Overlay2 overlayDraw = null;
         int iSize = overlays.size();
         for (int i = 0; i < iSize; i++)
         {
            overlayDraw = overlays.get(i);
            if (overlayDraw == null)
            {
               continue;
            }
            if (overlayDraw.key.equals(selectedId))
            {
               //do the ontop drawing
               if (overlayDraw.isActive() || forceTapOverlay)
               {
                  overlayOntaped = overlayDraw;
               }
            }
            else
            {
               overlayDraw.onDraw(gl);
            }
         }
         if (overlayOntaped != null)
         {
            overlayOntaped.onDraw(gl);
         }
         if (infoWindow != null && infoWindow.isShowing() && overlayOntaped != null)
         {
            // Expects the selected overlay to be a GLMarkerOverlay whenever the info window is
            // showing. Its title, snippet, view and position are copied into the window on every
            // frame, so marker changes show at once.
            GLMarkerOverlay markerOverlayOnTap = (GLMarkerOverlay)overlayOntaped;
            if (markerOverlayOnTap != null)
            {
               if (markerOverlayOnTap.isInfoWindowEnabled())
               {
                  infoWindow.setContent(markerOverlayOnTap.getInfoWindowTitle(),markerOverlayOnTap.getInfoWindowSnippet(),markerOverlayOnTap.getInfoWindowView());
                  infoWindow.setGeoPosition(markerOverlayOnTap.getPosition());
                  if (markerOverlayOnTap.hasTexture())
                  {
                     // The window stands above the marker's icon: its left, right and top edges.
                     infoWindow.setOffset(markerOverlayOnTap.getTextureWidth(), markerOverlayOnTap.getTextureHeight(), markerOverlayOnTap.getTextureDensity());
                  }
                  // While the marker is being dragged, the window follows its geographic position
                  // rather than its fixed screen point.
                  if(markerOverlayOnTap.isFixedPosition() && !markerOverlayOnTap.isDragging()){
                     Point ptFix = markerOverlayOnTap.getFixedPoint();
                     infoWindow.setFixedPosition(ptFix.x, ptFix.y);
                     infoWindow.setFixed(true);
                  } else {
                     infoWindow.setFixed(false);
                  }
               }

            }
            infoWindow.onDraw(gl);
         }
      }
      // Screen widgets are drawn after the lock is released, from an identity matrix, with
      // premultiplied-alpha blending. The auth-failure tip comes last, so it covers everything
      // else.
      gl.glPushMatrix();
      gl.glLoadIdentity();
      gl.glColor4f(1, 1, 1, 1);
      gl.glBlendFunc(gl.GL_ONE, gl.GL_ONE_MINUS_SRC_ALPHA);
      if (compassEnabled)
      {
         drawCompass(gl);
      }
      if (overlayVisible && labelLayer != null)
      {
         labelLayer.draw(gl, this);
      }
      if (buildingLayer != null)
      {
         buildingLayer.drawDebugMarker(gl, this);
      }
      if (indoorLayer != null)
      {
         indoorLayer.draw(gl, this,overlayVisible);
      }
      drawAuthFailTip(gl);
      gl.glPopMatrix();
   }

   /**
    * Mirrors drawCompass: no hit while the compass is disabled or the map is flat and north-up.
    * The hit box is a square as wide as the icon's height, centred at (margin, margin + padding)
    * in top-left screen pixels. With margin 44, a 48 px icon and no padding, x and y must both lie
    * in [20, 68]. A hit resets rotation and skew and consumes the tap.
    */
   private boolean hitCompass(float x, float y)
   {
      if (!compassEnabled) {
         return false;
      }
      MapController2 controller = getMapController();
      if (controller.getSkew() == 0 && controller.getRotate() == 0)
      {
         return false;
      }
      Bitmap bmp = compassOverlay.getState(false).bitmap;
      if (x >= compassMargin - bmp.getHeight() / 2 && x <= compassMargin + bmp.getHeight() / 2 &&
         y <= compassMargin + extraPadding + bmp.getHeight() / 2
         && y >= compassMargin + extraPadding - bmp.getHeight() / 2)
      {
         controller.resetRotateAndSkew();
         return true;
      }
      return false;
   }

   /**
    * Runs in three stages. First, an info-window hit for the current selection; its listener is
    * called after the lock is released, and the tap is consumed even when no listener is set.
    * Next, markers, then polylines, then other overlays, each from highest z-index down, stopping
    * at the first handler that returns true. Last, the map click listener. That path returns
    * false, so gestureListener still sees the tap.
    */
   private boolean handleTap(float fx, float fy)
   {
      boolean boOntapInfowindow = false;
      Marker markerShowInfo = null;
      synchronized (lockObject)
      {
         if (selectedId != null && !selectedId.equals("") && infoWindow != null )
         {
            boOntapInfowindow = infoWindow.onTouch(fx,fy);
            if (boOntapInfowindow)
            {
               Overlay2 overlay = convertTileUrl(selectedId);
               if (overlay != null)
               {
                  // Expects the selected overlay to be a GLMarkerOverlay. If its marker field is
                  // null, the click listener is skipped but the tap is still consumed.
                  GLMarkerOverlay markerOverlay = (GLMarkerOverlay)overlay;
                  markerShowInfo = markerOverlay.marker;
               }
            }
         }
      }

      if (boOntapInfowindow)
      {
         if (infoWindowClickListener != null && markerShowInfo != null)
         {
            infoWindowClickListener.onInfoWindowClick(markerShowInfo);
         }
         return true;
      }
      synchronized (lockObject) {
         boolean handled = false;
         int oSize = markerOverlays.size();
         for (int i = oSize - 1; i >= 0; i--) {
            Overlay2 overlay = markerOverlays.get(i);
            handled = hitOverlay(overlay, fx, fy);
            if (handled) {
               break;
            }
         }
         if (handled) {
            return handled;
         }
         oSize = polyOverlays.size();
         for (int i = oSize - 1; i >= 0; i--) {
            Overlay2 overlay = polyOverlays.get(i);
            handled = hitOverlay(overlay, fx, fy);
            if (handled) {
               break;
            }
         }
         if (handled) {
            return handled;
         }
         oSize = otherOverlays.size();
         for (int i = oSize - 1; i >= 0; i--) {
            Overlay2 overlay = otherOverlays.get(i);
            handled = hitOverlay(overlay, fx, fy);
            if (handled) {
               break;
            }
         }

         if (handled) {
            return handled;
         }
      }

      //Map Click Listener
      if (mapClickListener != null)
      {
         DoublePoint doublePt = new DoublePoint(fx, fy);
         GeoPoint geoPt = getProjection().fromScreenLocation(doublePt);
         LatLng latlng = MapUtils.toLatLng(geoPt);
         mapClickListener.onMapClick(latlng);
      }
      return false;
   }

   /**
    * Returns true only when the overlay is active, clickable, hit by onTouch, and a handler
    * registered for its exact class returns true. The screen point is converted to a geographic
    * point only when such a handler exists.
    */
   private boolean hitOverlay(Overlay2 overlay, float x, float y) {
      if (overlay == null || !overlay.isActive()) {
         return false;
      }
      if (!overlay.isClickable()) return false;
      if (overlay.onTouch(x, y)) {
         TapListener2 handler = overlayHandlers.get(overlay.getClass());
         if (handler != null) {
            GeoPoint p = getProjection().fromScreenLocation(new DoublePoint(x, y));
            boolean handled = handler.onTap(overlay, true, p);
            return handled;
         }
      }
      return false;
   }

   /**
    * Ascending z-index; Float.compare puts NaN after every other value.
    */
   private Comparator<Overlay2> zOrderComparator = new Comparator<Overlay2>() {
      @Override
      public int compare(Overlay2 lhs, Overlay2 rhs) {
         return Float.compare(lhs.getZIndex(), rhs.getZIndex());
      }
   };

   /**
    * Moves the keyed overlay so it sits after every overlay whose z-index is not greater than the
    * new value. Only the draw order in overlays changes here. For example, z [1,3,5] with keys
    * A,B,C, moving A to 4: the first z above 4 is at index 2, decremented to 1 because A comes
    * earlier; A is removed and reinserted, giving [B,A,C]. Unlike addOverlay, an overlay moved
    * here lands above overlays of equal z.
    */
   public void setOverlayZIndex(String strSetId, float fNewZindex)
   {
      if (strSetId == null || strSetId.equals(""))
      {
         return;
      }
      synchronized (lockObject)
      {
         Overlay2 glOverlay2 = null;
         int iOverlaySize = overlays.size();
         int iZindex = iOverlaySize;
         String strId = "";
         int iLocateIndex = -1;
         for (int i = 0; i < iOverlaySize; i++)
         {
            glOverlay2 = overlays.get(i);
            if (glOverlay2 == null)
            {
               continue;
            }
            // iZindex ends as the index of the first overlay with z greater than the new value,
            // or the list size if there is none.
            if (iZindex == iOverlaySize && glOverlay2.getZIndex() > fNewZindex)
            {
               iZindex = i;
            }
            strId = glOverlay2.key;
            if (strId == null || strId.equals(""))
            {
               continue;
            }
            if (strId.equals(strSetId))
            {
               iLocateIndex = i;
            }
         }
         // No move is needed when the overlay already stands at the target slot or the key is
         // unknown.
         if (iLocateIndex == -1 || iLocateIndex == iZindex)
         {
            return;
         }
         if (iZindex >= iLocateIndex)
         {
            --iZindex;
         }
         Overlay2 glOverlayMove = overlays.remove(iLocateIndex);
         if (glOverlayMove == null)
         {
            return;
         }
         overlays.add(iZindex, glOverlayMove);
      }
   }

   /**
    * Finds an overlay by key, checking the info window first while a selection exists; returns
    * null when nothing matches. It takes no lock itself, and every caller in this class holds
    * lockObject.
    */
   public Overlay2 convertTileUrl(String strId)
   {

      if (selectedId != null && !selectedId.equals("") && infoWindow != null && infoWindow.key.equals(strId))
      {
         return infoWindow;
      }
      int iSize = overlays.size();
      Overlay2 overlay2 = null;
      for (int i = 0; i < iSize; i++)
      {
         overlay2 = overlays.get(i);
         if (overlay2 == null)
         {
            continue;
         }
         if ( overlay2.key.equals(strId))
         {
            return overlay2;
         }
         overlay2 = null;
      }
      return overlay2;
   }
   //ui setting
   private boolean zoomEnabled = true;
   private boolean scrollEnabled = true;
   private boolean skewEnabled = true;
   private boolean rotateEnabled = true;
   /**
    * Each query reads the current flag, so the setters below change gesture handling without
    * registering the rule again. Fling and drag both follow scrollEnabled. Double-tap and
    * two-finger-tap zoom stay with the base rule and do not follow zoomEnabled.
    */
   private  GestureRule uiSettings = new GestureRule()
   {
      @Override
      public boolean isDoubleTapZoomEnabled()
      {
         return super.isDoubleTapZoomEnabled();
      }

      @Override
      public boolean isZoomEnabled()
      {
         return zoomEnabled;
      }

      @Override
      public boolean isSkewEnabled()
      {
         return skewEnabled;
      }

      @Override
      public boolean isRotateEnabled()
      {
         return rotateEnabled;
      }

      @Override
      public boolean isScrollEnabled()
      {
         return scrollEnabled;
      }

      @Override
      public boolean isTwoFingerTapZoomEnabled()
      {
         return super.isTwoFingerTapZoomEnabled();
      }

      @Override
      public boolean isFlingEnabled()
      {
         return scrollEnabled;
      }

      @Override
      public boolean isDragEnabled()
      {
         return scrollEnabled;
      }
   };


   /*
    * public interface
    */
   public void setZoomEnabled(boolean boFlag)
   {
      zoomEnabled = boFlag;
   }

   public void setScrollEnabled(boolean boFlag)
   {
      scrollEnabled = boFlag;
   }

   public void setSkewEnabled(boolean boFlag)
   {
      skewEnabled = boFlag;
   }

   public void setRotateEnabled(boolean boFlag)
   {
      rotateEnabled = boFlag;
   }

   /**
    * Refreshes so the compass appears or disappears without waiting for the next map change; the
    * gesture flags need no redraw.
    */
   public void setCompassEnabled(boolean boEnable)
   {
      compassEnabled = boEnable;
      getMapController().refresh();
   }

   public boolean isCompassEnabled()
   {
      return compassEnabled;
   }

   public boolean isZoomEnabled()
   {
      return zoomEnabled;
   }

   public boolean isScrollEnabled()
   {
      return scrollEnabled;
   }

   public boolean isSkewEnabled()
   {
      return skewEnabled;
   }

   public boolean isRotateEnabled()
   {
      return rotateEnabled;
   }

   /**
    * Returns an empty string when the press hits the selected overlay's info window, and null when
    * no marker is hit. Otherwise it returns the key of the topmost active GLMarkerOverlay,
    * scanning the draw list from the end. MarkerOverlay instances and the clickable flag are not
    * considered here.
    */
   public String getMarkerIdAt(float x, float y)
   {
      String strId = null;
      synchronized (lockObject)
      {
         if (selectedId != null && !selectedId.equals("") && infoWindow != null && infoWindow.onTouch(x,y))
         {
            return "";
         }
         int oSize = overlays.size();
         Overlay2 overlay = null;
         for (int i = oSize - 1; i >= 0; i--)
         {
            overlay = overlays.get(i);
            if (overlay == null)
            {
               continue;
            }
            if (!overlay.isActive())
            {
               continue;
            }
            if (!(overlay instanceof GLMarkerOverlay))
            {
               continue;
            }
            if (overlay.onTouch(x, y))
            {
               strId = overlay.key;
               break;
            }
         }
         return strId;
      }
   }

   /**
    * Raw events reach the drag handler before the base class runs gesture detection; only the base
    * class's result is returned.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      if (touchListener != null)
      {
         touchListener.onTouchEvent(event);
      }
      return super.onTouchEvent(event);
   }

   //list just for one listener

   public void setCameraChangeDisabled(boolean disabled)
   {
      if (!disabled)
      {
         getMapController().setCameraChangeListener(cameraChangeCallback);
      }
      else
      {
         getMapController().setCameraChangeListener(null);
      }
   }

   /**
    * Turns each camera change into one message on cameraHandler, so the user listener runs on that
    * handler's thread. Changes are not merged, and nothing is sent while no user listener is set.
    */
   private final CameraChangeListener cameraChangeCallback = new CameraChangeListener()
   {
      @Override
      public void onCameraChange(MapState mapParam)
      {
         if (cameraHandler == null)
         {
            return;
         }
         if (cameraChangeListener == null)
         {
            return;
         }
         cameraHandler.sendEmptyMessage(0);
      }
   };
   public Handler handler = null;
   private Runnable stableRunnable = null;
   /**
    * Both start true. onScaleLevelChanged flips them as the scale level reaches or leaves the
    * model's limits.
    */
   private boolean atMinLevel = true, atMaxLevel = true;

   private final MapStatusListener scaleLevelListener = new MapStatusListener()
   {
      @Override
      public void onMapStatusChanged(MapState.MapChangeType type)
      {
         if (type != MapState.MapChangeType.SCALE_LEVEL_CHANGED) {
            return;
         }
         onScaleLevelChanged();
      }
   };

   /**
    * Every 10 seconds, asks the engine to restore its GL resources. Removing callbacks before
    * reposting keeps a single chain running even if the runnable was posted twice. releaseAll ends
    * the loop.
    */
   private Runnable refreshRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         getEngine().restoreGlResources();
         handler.removeCallbacks(refreshRunnable);
         handler.postDelayed(refreshRunnable, 10000);
      }
   };

   /**
    * Created at field initialisation with no Looper argument, so it handles messages on the
    * constructing thread. A negative rotation is wrapped into range, so −30 becomes 330, while
    * positive values pass through unchanged. The zoom adds log2 of the GL scale to the integer
    * level, so level 15 with scale 1.5 gives about 15.585.
    */
   private final Handler cameraHandler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         super.handleMessage(msg);
         GeoPoint geoCenter = getMapController().getCenter();
         if (geoCenter == null)
         {
            return;
         }
         if (cameraChangeListener == null)
         {
            return;
         }
         LatLng mLatlng = MapUtils.toLatLng(geoCenter);
         float fRotate = getMapController().getRotate();

         if (fRotate < 0)
         {
            fRotate = (fRotate % 360) + 360;
         }

         float fSkew = getMapController().getSkew();
         float fZoom = getMapController().getScaleLevel();
         double dglScale = getMapController().getGlScale();
         fZoom += (Math.log(dglScale)) / (Math.log(2));
         CameraPosition camerPosi = CameraPosition.builder().zoom(fZoom).target(mLatlng).rotate(fRotate).skew(fSkew)
                                       .build();
         cameraChangeListener.onCameraChange(camerPosi);
      }
   };

   public LatLng centerLatLng = null;
   public LatLng previousLatLng = null;
   public int touchX = 0;
   public int touchY = 0;
   public int tapX = 0;
   public int tapY = 0;
   public int pendingWidth = 0;
   /**
    * Written by onSurfaceChanged on the GL thread and read for drawing, hit tests and the auth-tip
    * size; both are 0 until the first surface change.
    */
   public int viewWidth = 0;
   public int viewHeight = 0;
   public TencentMap.CancelableCallback animationCallback = null;
   /**
    * Assigned only in attachContext.
    */
   public TextureCache glRenderer;

   public void onReleaseResources()
   {

   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * Removes every pending post on handler, which stops the refresh loop, then drops size
    * listeners, releases all overlays, the handlers, the scale-bar layer and glOverlay, and
    * detaches the frame listener. glOverlay is released here directly rather than through a queued
    * task.
    */
   public void releaseAll()
   {
      if (handler != null) {
         handler.removeCallbacksAndMessages(null);
      }

      if (sizeChangedListeners != null)
      {
         sizeChangedListeners.clear();
         sizeChangedListeners = null;
      }
      clearOverlays();
      if (overlayHandlers != null) {
         overlayHandlers.clear();
      }
      if (indoorLayer != null)
      {
         indoorLayer.release();
      }
      removeFrameListener(this);
      if (glOverlay != null) {
         glOverlay.release();
      }
   }

   /**
    * Releases each non-null overlay and removes it through the iterator, which avoids a
    * ConcurrentModificationException. selectedId is left unchanged.
    */
   public void clearOverlays()
   {
      if (overlays == null)
      {
         return;
      }
      synchronized (lockObject)
      {
         Overlay2 overlay2 = null;
         Iterator<Overlay2> it = overlays.iterator();
         while (it.hasNext())
         {
            overlay2 = it.next();
            if (overlay2 != null) {
               overlay2.release();
            }
            it.remove();
         }
         markerOverlays.clear();
         polyOverlays.clear();
         otherOverlays.clear();
      }
   }

   /**
    * Uses isInstance, so subclasses of clz are removed too, unlike handler lookup, which needs the
    * exact class. Removed overlays are always released, and the refresh runs after the lock is
    * released.
    */
   public void removeOverlaysOfType(Class<? extends Overlay2> clz) {
      if (clz == null) {
         return;
      }
      synchronized (lockObject) {
         Iterator<Overlay2> it = overlays.iterator();
         while (it.hasNext()) {
            Overlay2 overlay2 = it.next();
            if (overlay2 == null) {
               continue;
            }
            if (clz.isInstance(overlay2)) {
               overlay2.release();
               it.remove();
               markerOverlays.remove(overlay2);
               polyOverlays.remove(overlay2);
               otherOverlays.remove(overlay2);
            }
         }
      }
      getMapController().refresh();
   }

   /**
    * Static synchronized, so concurrent callers serialise on the class lock; a null context is
    * ignored.
    */
   public static synchronized void initializeEngine(Context contexObj)
   {
      if (contexObj == null)
      {
         return;
      }
      MapEnvironment.getInstance().init(contexObj);
   }

   public void onRequestRender()
   {
      requestRender();
   }

   public void setGestureListener(TencentMapGestureListener listner)
   {
      gestureListener = listner;
   }

   public void setOverlayVisible(boolean visible)
   {
      overlayVisible = visible;
   }

   public void setForceTapOverlay(boolean force)
   {
      forceTapOverlay = force;
   }

   /**
    * The compass position depends on the padding, so a redraw is requested.
    */
   public void setExtraPadding(int extrapadding)
   {
      extraPadding = extrapadding;
      requestRender();
   }

   /**
    * Notified at the end of each onSurfaceChanged.
    */
   private MapController3.UpdateCallback sizeListener = null;

   public void setUpdateCallback(MapController3.UpdateCallback listener)
   {
      this.sizeListener = listener;
   }

   private final GestureDetectorListener gestureDetectorListener = new GestureDetectorListener()
   {
      @Override
      public void onGestureFinish()
      {

      }

      @Override
      public boolean onDoubleTapMove(float fx, float vy)
      {
         return false;
      }

      @Override
      public boolean onMultiTouchBegin()
      {
         return false;
      }

      @Override
      public boolean onDoubleTapUp(float fx, float fy)
      {
         return false;
      }

      // The short-circuit skips handleTap when the compass is hit, so overlays and the map click
      // listener never see that tap. The compass listener fires only for a compass hit. A tap
      // nothing consumes goes to gestureListener.
      @Override
      public boolean onSingleTap(float fx, float fy)
      {
         boolean boCompass = hitCompass(fx, fy);
         boolean boOverlay = boCompass || handleTap(fx, fy);
         if (boOverlay)
         {
            if (boCompass && compassClickListener != null)
            {
               compassClickListener.onCompassClicked();
            }
            return true;
         }
         if (gestureListener != null)
         {
            boolean boGesture = gestureListener.onSingleTap(fx, fy);
            if (boGesture)
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean onMultiTouchEnd()
      {
         return false;

      }

      @Override
      public boolean onTwoFingerUp()
      {
         return false;
      }

      @Override
      public boolean onTwoFingerSingleTap(float fx, float fy)
      {
         return false;
      }

      @Override
      public boolean onDoubleTap(float fx, float fy)
      {
         // Double taps only reach the user gesture listener; no overlay handling happens here.
         if (gestureListener != null)
         {
            boolean boGesture = gestureListener.onDoubleTap(fx, fy);
            if (boGesture)
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean onLongPress(float fx, float fy)
      {
         // A marker long press to the drag handler takes priority; otherwise the user gesture
         // listener is offered the press.
         boolean boLongPressSdk = handleLongPress(fx, fy);
         if (boLongPressSdk)
         {
            return true;
         }
         if (gestureListener != null)
         {
            boolean boGesture = gestureListener.onLongPress(fx, fy);
            if (boGesture)
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean onScroll(float distanceX, float distanceY)
      {
         if (gestureListener != null)
         {
            boolean boGesture = gestureListener.onScroll(distanceX, distanceY);
            if (boGesture)
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean onFling(float velocityX, float velocityY)
      {
         if (gestureListener != null) {
            boolean boGesture = gestureListener.onFling(velocityX, velocityY);
            if (boGesture)
            {
               return true;
            }
         }
         return false;
      }

      @Override
      public boolean onSkew(float distanceY)
      {
         return false;
      }

      @Override
      public boolean onTwoFingerScroll(float distanceX, float distanceY)
      {
         return false;
      }

      @Override
      public boolean onRotate(PointF preCenter , PointF postCenter, float ra)
      {
         return false;
      }

      @Override
      public boolean onScale(PointF preCenter, PointF postCenter, double preVector, double postVector)
      {
         return false;
      }

      // A press on the info window sets its pressed state, redrawing only if that state changed,
      // and is not forwarded to gestureListener. The method still returns false there, so the base
      // class keeps processing the gesture.
      @Override
      public boolean onDown(float x, float y)
      {
         if (infoWindow == null) {
            if (gestureListener != null) {
               boolean boGesture = gestureListener.onDown(x, y);
               if (boGesture) {
                  return true;
               }
            }
            return false;
         }
         boolean boDown = infoWindow.onTouch(x, y);
         if (boDown) {
           boolean boUpdate = infoWindow.updatePressed(true);
           if (boUpdate)
           {
              requestRender();
           }
           return false;
         } else {
            if (gestureListener != null) {
               boolean boGesture = gestureListener.onDown(x, y);
               if (boGesture) {
                  return true;
               }
            }
            return false;
         }
      }

      // If releasing changes the info window's pressed state, the render is requested and
      // gestureListener.onUp is not called for this release.
      @Override
      public boolean onUp(float x, float y)
      {
        if(infoWindow != null){
         boolean boUpdate = infoWindow.updatePressed(false);
         if (boUpdate)
         {
            requestRender();
            return false;
         }
        }
         if (gestureListener != null) {
            boolean boGesture = gestureListener.onUp(x, y);
            if (boGesture) {
               return true;
            }
         }

         return false;
      }
   };

   /*
    * map statbale callback
    * */
   private IdleListener idleListener = new IdleListener()
   {
      // Called by the controller when the map comes to rest; forwarded as onMapStable.
      @Override
      public void onIdle()
      {
         if (gestureListener != null)
         {
            gestureListener.onMapStable();
         }
      }
   };

   /**
    * Starting from both flags true: reaching the minimum gives (true, false) and reaching the
    * maximum gives (false, true). Any later level change restores (true, true). For example, with
    * minimum 3 and maximum 20, zooming 3 → 4 → 20 goes (true,false), (true,true), (false,true).
    * Every flip posts stableRunnable once, dropping any earlier post that has not run.
    */
   private void onScaleLevelChanged()
   {
      boolean boChangeVisible = false;
      int curLevel = getMapModel().getScaleLevel();
      int maxlevel = getMapModel().getMaxScaleLevel();
      int minlevel = getMapModel().getMinScaleLevel();
      if (atMinLevel && atMaxLevel)
      {
         if (curLevel == minlevel)
         {
            atMinLevel = true;
            atMaxLevel = false;
            boChangeVisible = true;
         }
         else if (curLevel == maxlevel)
         {
            atMinLevel = false;
            atMaxLevel = true;
            boChangeVisible = true;
         }
      }
      else
      {
         atMinLevel = true;
         atMaxLevel = true;
         boChangeVisible = true;
      }
      if (!boChangeVisible)
      {
         return;
      }
      if (handler == null || stableRunnable == null)
      {
         return;
      }
      handler.removeCallbacks(stableRunnable);
      handler.post(stableRunnable);
   }

   /**
    * Runs on handler whenever onScaleLevelChanged flips the limit flags; null disables it.
    */
   public void setStableCallback(Runnable run)
   {
      stableRunnable = run;
   }

   public boolean isAtMinLevel()
   {
      return atMinLevel;
   }

   public boolean isAtMaxLevel()
   {
      return atMaxLevel;
   }

   /**
    * Integer.MIN_VALUE marks unset. getCenterGeoPoint then substitutes half the view size.
    */
   private int centerPixelX = Integer.MIN_VALUE;
   private int centerPixelY = Integer.MIN_VALUE;
   private int offsetX = Integer.MIN_VALUE;
   private int offsetY = Integer.MIN_VALUE;
   public float centerRatioX = 0.5f,centerRatioY = 0.5f;
   public float compassRatioX = 0.5f,compassRatioY = 0.5f;
   private GeoPoint centerGeoPoint = null;

   /**
    * Writes the given E6 latitude and longitude into centerGeoPoint. A zero latitude or longitude
    * makes the call return with no change. The object is created once, seeded from the model
    * centre, and mutated afterwards, so callers holding the returned instance see later updates.
    */
   public void setCenterPixel(int latE6, int lonE6)
   {
        if(latE6 == 0 || lonE6 == 0)
        {
            return;
        }
        if(centerGeoPoint == null)
        {
            GeoPoint geocenter = getMapModel().getCenter();
            centerGeoPoint = new GeoPoint(geocenter.getLatitudeE6(), geocenter.getLongitudeE6());
        }
        centerGeoPoint.setLatitudeE6(latE6);
        centerGeoPoint.setLongitudeE6(lonE6);
   }

   /**
    * Computed once from the centre pixel, or the view centre when unset (e.g. 540, 960 on
    * 1080×1920), then cached. Later pans leave it unchanged unless setCenterPixel writes it.
    */
   public GeoPoint getCenterGeoPoint()
   {
       if(centerGeoPoint == null)
       {
           if(centerPixelX == Integer.MIN_VALUE){ centerPixelX = viewWidth / 2; }
           if(centerPixelY == Integer.MIN_VALUE){ centerPixelY = viewHeight / 2; }

           DoublePoint doublePt = new DoublePoint(centerPixelX, centerPixelY);
           centerGeoPoint = getProjection().fromScreenLocation(doublePt);
       }
       return centerGeoPoint;
   }

   public int getOffsetX()
   {
      return offsetX;
   }

   public int getOffsetY()
   {
      return offsetY;
   }

   public int getCenterPixelX()
   {
      return centerPixelX;
   }

   public int getCenterPixelY()
   {
      return centerPixelY;
   }

   public void setCenterPixelXY(int x, int y)
   {
      centerPixelX = x;
      centerPixelY = y;
   }

   public void setOffsetXY(int x, int y)
   {
      offsetX = x;
      offsetY = y;
   }

   public void setIndoorVisible(boolean show)
   {
      // Visible maps to state 0 and hidden to state 1 on the scale-bar layer.
      int state = 0;
      if(!show)
      {
         state = 1;
      }
      if(indoorLayer != null)
      {
         indoorLayer.setVisibility(state);
         requestRender();
      }
   }

   public void setBuildingPosition(int iPositin)
   {
      int pos = 0;
      // Only 1 and 2 pass through; every other value becomes alignment 0.
      if(iPositin == 1 || iPositin == 2){
         pos = iPositin;
      }
      if(indoorLayer != null)
      {
         indoorLayer.setAlignment(pos);
         requestRender();
      }
   }

   public TencentMap.OnCompassClickedListener compassClickListener = null;

   /**
    * 渲染gl对象
    */
   private void drawGlOverlay(GL10 gl) {
      if (glOverlay != null) {
         glOverlay.onDraw(gl);
      }
   }

   /**
    * The old overlay is released inside the queued task, just before the new one takes its place.
    * Passing null has the same effect as clearGlOverlay.
    */
   public void setGlOverlay(final TileOverlay overlay) {
      getMapController().addAction(new MainThreadTask(new Runnable() {
         @Override
         public void run() {
            if (glOverlay != null) {
               glOverlay.release();
            }
            glOverlay = overlay;
         }
      }));
   }

   public void clearGlOverlay() {
      getMapController().addAction(new MainThreadTask(new Runnable() {
         @Override
         public void run() {
            if (glOverlay != null) {
               glOverlay.release();
               glOverlay = null;
            }
         }
      }));
   }

   /**
    * Engine frame callback registered in the constructor and removed in releaseAll.
    */
   @Override
   public void onFrame(GL10 gl) {
      drawGlOverlay(gl);
   }

   @Override
   public float getOrder() {
      return 0;
   }
}
