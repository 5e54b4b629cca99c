/*
 * Renders the street view scene on a GLSurfaceView and turns touch input into camera rotation and
 * zoom. Threads other than the GL thread never call GL directly: they queue GLTask objects, and
 * onDrawFrame runs and clears them before drawing. Zoom and swipe animations advance one step per
 * frame, because the event 6 dispatched at the end of each frame reaches onEvent, which queues the
 * next step. Events 1, 2 and 4 drive the move state: event 1 starts it, and once both 2 and 4 have
 * arrived startFootholdLoad ends it. While moving, touches are ignored and the foothold model is
 * drawn instead of the overlay.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class StreetViewRenderer implements GLSurfaceView.Renderer,
		View.OnKeyListener, View.OnTouchListener, MultiTouchHandler.GestureListener,
		EventDispatcher.EventListener {

	/**
	 * Work that needs the GL context; it runs on the render thread at the start of the next
	 * onDrawFrame.
	 */
	interface GLTask {
		abstract public void run(GL10 gl);
	}
	
	/**
	 * Receives one frame capture. The bitmap is null if it could not be created.
	 */
	public interface BitmapCallback {
		abstract public void onCaptured(Bitmap bitmap);
	}

	/**
	 * Zoom animation state: moved adds up the absolute step sizes applied so far, and the
	 * animation ends once moved reaches duration.
	 */
	private class FlingAnimation {
		private long startTime;
		private float distance;
		private float moved;
		private float duration;
	}

	/**
	 * A delta of -1 marks an axis as not animated. cancel marks both axes, so an already queued
	 * task for this object changes nothing.
	 */
	private class SwipeAnimation {
		private long startTime;
		private float deltaX;
		private float deltaY;
		
		void cancel() 
		{
			deltaX = -1;
			deltaY = -1;
		}
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Returning true makes onTouch report the down event as consumed, so the view keeps
		 * receiving the rest of the gesture.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * The tap point becomes the focus, so the zoom turns toward it. Returning false leaves the
		 * event unconsumed.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (!settings.gesturesEnabled) {
				return false;
			}
			float pointX = e.getX();
			float pointY = e.getY();
			focusPoint = new PointF(pointX, pointY);
			if (!StreetViewCamera.getInstance().isMaxZoom()) {
				zoomIn();
			}
			return false;
		}

		/**
		 * Velocity is divided by 5000 and scaled by field-of-view per pixel; startSwipe then
		 * multiplies by the field of view again. Example: velocityX 2500 with scale 0.05 gives
		 * 0.025.
		 */
		public boolean onFling(MotionEvent e1,
				MotionEvent e2,
				float velocityX, float velocityY) {
			if (!settings.scrollEnabled) {
				return false;
			}
			float baseScale = getScrollScale();
			float xSpeed = velocityX / 5000.0F;
			float xMove = baseScale * xSpeed;
			float ySpeed = velocityY / 5000.0F;
			float yMove = baseScale * ySpeed;
			startSwipe(xMove, yMove);
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!settings.scrollEnabled) {
				return false;
			}
			if ((e1 == null) || (e2 == null)) {
				return false;
			}

			// Incremental scroll distances with a nearly straight drag locked to one axis.
			PointF scrollPair = constrainScroll(e1, e2, distanceX, distanceY);
			scrollBy(scrollPair.x, scrollPair.y);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			// The controller gets the tap first; event 19 is dispatched only when it does not
			// handle it.
			if (!StreetViewController2.getInstance().onScrollEvent(x, y)) {
				EventDispatcher.getInstance().dispatchEvent(19);
			}
			return true;
		}
	}

	private GestureDetector gestureDetector;
	private MultiTouchHandler touchHandler;
	/**
	 * Shared between the UI thread and the render thread; every access is synchronized on the list
	 * itself.
	 */
	private LinkedList<GLTask> pendingTasks;
	private TipIndicatorModel footholdLayer;
	/**
	 * Monitor guarding footholdReady and animationFinished.
	 */
	private byte[] eventLock;
	/**
	 * Monitor guarding swipeAnimation and flingAnimation.
	 */
	private byte[] animationLock;
	private SwipeAnimation swipeAnimation;
	private FlingAnimation flingAnimation;
	private float baseYaw;
	private float basePitch;
	private boolean moving;
	private boolean footholdReady;
	private boolean animationFinished;
	/**
	 * Screen point that zoom steps rotate toward. When it is null, zoom only changes the field of
	 * view.
	 */
	private PointF focusPoint;
	private boolean enabled = true;
	private BitmapCallback screenshotCallback;
	
	/**
	 * gesturesEnabled gates double-tap, single-tap zoom-out and multi-touch; scrollEnabled gates
	 * drag and fling. The visibility flags mirror overlay state.
	 */
	class Settings {
		private boolean scrollEnabled = true;
		private boolean gesturesEnabled = true;
		private boolean compassVisible = true;
		private boolean arrowsVisible = true;
		private boolean navigationVisible = true;
		private boolean indoorVisible = true;
	}

	Settings settings;

	public StreetViewRenderer() {
		pendingTasks = new LinkedList<GLTask>();
		footholdLayer = new TipIndicatorModel();
		eventLock = new byte[1];
		animationLock = new byte[1];
		initHelpers();
		settings = new Settings();
	}

	/**
	 * Re-registers the listeners removed by stop and resets zoom on the next frame. If a move was
	 * still in progress, it is finished through startFootholdLoad.
	 */
	public void start() {
		registerEvents();
		queueGlTask(new GLTask() {
			@Override
			public void run(GL10 gl) {
				StreetViewCamera.getInstance().resetZoom(gl);
			}
		});

		if (isMoving()) {
			startFootholdLoad();
		}
	}

	public void stop() {
		unregisterEvents();
	}

	/**
	 * Removes the same six event ids that registerEvents adds.
	 */
	private void unregisterEvents() {
		EventDispatcher dispatcher = EventDispatcher.getInstance();
		dispatcher.removeListener(1, this);
		dispatcher.removeListener(2, this);
		dispatcher.removeListener(4, this);
		dispatcher.removeListener(8, this);
		EventDispatcher.getInstance().removeListener(6, this);
		EventDispatcher.getInstance().removeListener(13, this);
	}

	private void initHelpers() {
		gestureDetector = new GestureDetector(new GestureListener());
		touchHandler = new MultiTouchHandler(this);
	}

	private void queueGlTask(GLTask glTask) {
		synchronized (pendingTasks) {
			pendingTasks.add(glTask);
		}
	}

	public void zoomIn() {
		float zoomDelta = StreetViewCamera.getInstance().getZoomInDelta();
		if (zoomDelta != 0.0F) {
			startZoomAnimation(zoomDelta);
		}
	}

	public void zoomOut() {
		float zoomDelta = StreetViewCamera.getInstance().getZoomOutDelta();
		if (zoomDelta != 0.0F) {
			startZoomAnimation(zoomDelta);
		}
	}

	/**
	 * A new zoom is ignored while one is running. Example: zoomDelta 20 gives distance 2 and
	 * duration 20, so zooming stops once the absolute steps applied sum to at least 20.
	 */
	private void startZoomAnimation(float zoomDelta) {
		synchronized (animationLock) {
			if (flingAnimation != null) {
				return;
			}
			flingAnimation = new FlingAnimation();
			flingAnimation.startTime = System.currentTimeMillis();
			flingAnimation.distance = (zoomDelta / 10.0F);
			flingAnimation.moved = 0.0F;
			flingAnimation.duration = Math.abs(zoomDelta);
			queueGlTask(createFlingTask(flingAnimation));
			return;
		}
	}

	/**
	 * Asks for a redraw by dispatching event 20 instead of touching the view directly.
	 */
	private void requestRender() {
		EventDispatcher.getInstance().dispatchEvent(20);
	}

	private void clearBackground(GL10 gl) {
		gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		clearBackground(gl);
		gl.glShadeModel(7425);
		gl.glClearDepthf(1.0F);
		gl.glEnable(2929);
		gl.glDepthFunc(515);
		gl.glEnable(3042);
		gl.glBlendFunc(770, 771);
		gl.glHint(3152, 4354);
		gl.glEnable(2848);
		gl.glHint(3154, 4354);
		// Textures are created here because GL calls need the render thread's context.
		StreetViewController2.getInstance().initTextures(gl);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.info("onSurface changed");
		gl.glMatrixMode(5889);
		gl.glLoadIdentity();
		// Uses the new aspect ratio for the projection, with near plane 1 and far plane 1500. The
		// foothold model is rebuilt for the new surface.
		float ratio = (float) width / height;
		StreetViewCamera.getInstance().setViewport(gl, 0, 0, width, height);
		StreetViewCamera.getInstance().setProjection(gl, ratio, 1.0F, 1500.0F);
		footholdLayer.buildModel();
		EventDispatcher.getInstance().dispatchEvent(20);
	}

	public void onDrawFrame(GL10 gl) {
		Logger.log("onDrawFrame .... ");
		// Queued tasks run before drawing, so camera changes made by them show in this frame.
		// Holding the lock keeps other threads from adding tasks during the loop and clear.
		synchronized (pendingTasks) {
			for (int i = 0; i < pendingTasks.size(); i++) {
				pendingTasks.get(i).run(gl);
			}
			pendingTasks.clear();
		}

		gl.glMatrixMode(5888);
		gl.glClear(16640);
		clearBackground(gl);
		gl.glFrontFace(2305);
		gl.glEnable(2884);
		gl.glCullFace(1029);
		gl.glEnableClientState(32884);
		drawScene(gl);

		// The capture runs after the scene is drawn but before the overlay or foothold model, so
		// it contains the scene only. The callback fires once.
		if(screenshotCallback != null) {
			Bitmap bitmap = captureFrame(gl);
			screenshotCallback.onCaptured(bitmap);
			screenshotCallback = null;
		}
		
		if (isMoving()) {
			footholdLayer.drawTipModel(gl);
		} else {
			StreetViewController2.getInstance().drawOverlay(gl);
		}

		gl.glDisableClientState(32884);
		gl.glDisable(2884);
		// This renderer's onEvent handles event 6 by calling updateAnimations, which keeps
		// animations stepping frame by frame.
		EventDispatcher.getInstance().dispatchEvent(6);
	}

	/**
	 * Clears the move flags at once. The queued task then frees the foothold texture, resets zoom
	 * and drops the controller's oldest data on the GL thread.
	 */
	private void startFootholdLoad() {
		resetMovement();
		queueGlTask(new GLTask() {
			@Override
			public void run(GL10 gl) {
				footholdLayer.deleteTexture(gl);
				StreetViewCamera.getInstance().resetZoom(gl);
				StreetViewController2.getInstance().removeOldest(gl);
				StreetViewContainer.postMessage(2);
			}
		});
		requestRender();
	}

	/**
	 * The view is tilted about X, then turned by bearing about Y, then moved down 2 units. baseYaw
	 * and basePitch are set only while they are still zero.
	 */
	private void drawScene(GL10 gl) {
		float bearing = StreetViewCamera.getInstance().getBearing();
		float tilt = StreetViewCamera.getInstance().getTilt();		
		if (baseYaw == 0.0F) {
			baseYaw = bearing;
		}
		if (basePitch == 0.0F) {
			basePitch = tilt;
		}
		StreetViewCamera.getInstance().resetView(gl);
		StreetViewCamera.getInstance().rotate(gl, tilt, 1.0F, 0.0F, 0.0F);
		StreetViewCamera.getInstance().rotate(gl, bearing, 0.0F, 1.0F, 0.0F);
		StreetViewCamera.getInstance().translate(gl, 0.0F, -2.0F, 0.0F);
		StreetViewController2.getInstance().draw(gl);
	}

	/**
	 * Returns false while a move is in progress. Any touch stops a running swipe. Then the
	 * controller, the multi-touch handler (only if gestures are enabled) and the gesture detector
	 * each get a chance, in that order.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (isMoving()) {
			return false;
		}
		synchronized (animationLock) {
			if (swipeAnimation != null) {
				swipeAnimation.cancel();
				swipeAnimation = null;
			}
		}

		boolean isConsumed = StreetViewController2.getInstance()
				.onTouchEvent(event);
		if (!isConsumed) {
			if (settings.gesturesEnabled) {
				isConsumed = touchHandler.onTouchEvent(event);
			}
		}

		if (!isConsumed) {
			isConsumed = gestureDetector.onTouchEvent(event);
		} else {
			// let the gesture detector drop the gesture it has started
			event.setAction(MotionEvent.ACTION_CANCEL);
			gestureDetector.onTouchEvent(event);
		}

		requestRender();
		return isConsumed;

	}

	/**
	 * Key events are not handled; returning false leaves them to other handlers.
	 */
	public boolean onKey(View view, int keyCode,
			KeyEvent event) {
		return false;
	}

	/**
	 * Keeps only the larger axis. Example: 1.5 and 0.3 become 1.5 and -1; equal magnitudes keep
	 * both. A second swipe is ignored until the first ends or a touch cancels it.
	 */
	public void startSwipe(float _deltaX, float _deltaY) {
		synchronized (animationLock) {
			if (swipeAnimation != null) {
				return;
			}
			float fov = StreetViewCamera.getInstance().getFovY();
			float deltaX = _deltaX * fov;
			float deltaY = _deltaY * fov;
			// -1 marks the axis that is not animated
			if (Math.abs(deltaX) > Math.abs(deltaY)) {
				deltaY = -1;
			} else if (Math.abs(deltaY) > Math.abs(deltaX)) {
				deltaX = -1;
			}
			long startTime = System.currentTimeMillis();
			swipeAnimation = new SwipeAnimation();
			swipeAnimation.startTime = startTime;
			swipeAnimation.deltaX = deltaX;
			swipeAnimation.deltaY = deltaY;
			queueGlTask(createSwipeTask(swipeAnimation));
			return;
		}
	}

	/**
	 * Example: a drag of 120 px across and 20 px down has a ratio of 6, so the vertical part is
	 * zeroed. When one axis moved zero, that axis's ratio test is skipped.
	 */
	private PointF constrainScroll(MotionEvent e1, MotionEvent e2,
			float dx, float dy) {
		float absDx = Math.abs(e2.getX() - e1.getX());
		float absDy = Math.abs(e2.getY() - e1.getY());

		// a nearly straight drag is locked to its main axis
		PointF result = new PointF(dx, dy);
		if (absDy > 0.0F && (absDx / absDy > 5.0F)) {
			result.y = 0.0f;
		} else if (absDx > 0.0F && (absDy / absDx > 5.0F)) {
			result.x = 0.0f;
		}
		
		return result;
	}

	/**
	 * dx turns bearing and dy changes tilt, both scaled to field-of-view units. Results of
	 * magnitude 0.1 or less are dropped: with scale 0.05, dx 1 gives 0.05 and is ignored, while dx
	 * 10 gives 0.5 and is applied.
	 */
	private void scrollBy(float dx, float dy) {
		float scale = getScrollScale();
		float pitch = dy * scale;
		float yaw = dx * scale;
		if (Math.abs(yaw) <= 0.1f) {
			yaw = 0;
		}
		
		if (Math.abs(pitch) <= 0.1f) {
			pitch = 0;
		}
		
		StreetViewCamera.getInstance().applyTilt(pitch);
		StreetViewCamera.getInstance().adjustBearing(yaw);
	}

	/**
	 * Viewport element 3 is the height, as in captureFrame, so this is the field of view per pixel
	 * of height.
	 */
	private float getScrollScale() {
		return StreetViewCamera.getInstance().getFovY()
				/ StreetViewCamera.getInstance().getViewport()[3];
	}

	@Override
	public void onPointerUp(MotionEvent event) {
		// Without a focus point, later pinch steps only change the field of view.
		focusPoint = null;
	}

	@Override
	public void onTwoFingerStart(float x1, float y1,
			float x2, float y2) {
		// Midpoint of the two fingers; pinch zoom turns toward it.
		focusPoint = new PointF((x1 + x2) / 2.0F,
				(y1 + y2) / 2.0F);
	}

	@Override
	public boolean onPinchZoom(double distanceChange) {
		// Negated, so a positive distance change (fingers moving apart) gives a negative step.
		// Example: zoom range 72 and change 100 give -10.
		final float dStep = (float) (-distanceChange * (StreetViewCamera
				.getInstance().getZoomRange() / 720.0F));
		queueGlTask(new GLTask() {
			@Override
			public void run(GL10 gl) {
				// focusPoint is read on the GL thread when the task runs, not when the pinch
				// happens.
				PointF focus = focusPoint;
				if (focus != null) {
					StreetViewCamera.getInstance().rotateToScreenPoint(gl,
							dStep, focus.x, focus.y);
				} else {
					StreetViewCamera.getInstance().updateFov(gl, dStep);
				}
			}
		});
		return true;
	}

	@Override
	public void onTap(PointF point) {
		if (!settings.gesturesEnabled) {
			return;
		}
		focusPoint = point;
		zoomOut();
	}

	private void registerEvents() {
		EventDispatcher dispatcher = EventDispatcher.getInstance();
		dispatcher.addListener(1, this);
		dispatcher.addListener(2, this);
		dispatcher.addListener(4, this);
		dispatcher.addListener(8, this);
		dispatcher.addListener(13, this);
		EventDispatcher.getInstance().addListener(6, this);
	}

	/**
	 * Event 1 expects a float array of latitude then longitude. Event 13 expects an Object array
	 * holding a Foothold and a TextureCache.
	 */
	@Override
	public void onEvent(int eventId, Object data) {
		switch (eventId) {
		default:			
			break;
		case 1:
			float[] latlng = (float[]) data;
			float lat = latlng[0];
			float lng = latlng[1];
			float level = StreetViewController2.getInstance().getCurrentLevel();
			footholdLayer.start(lat, lng, StreetViewCamera.getInstance()
					.getTilt(), level);
			setMoving();
			requestRender();
			break;
		case 2:
			Logger.debug("handle EVENT_MOVE_ANIMATION_END");
			// Event 2 and event 4 can arrive in either order; whichever arrives second calls
			// startFootholdLoad. If event 2 arrives first, message 1 is posted while waiting.
			synchronized (eventLock) {
				animationFinished = true;
				if (footholdReady) {
					Logger.debug("EVENT_MOVE_ANIMATION_END， 处理动画结束");
					startFootholdLoad();
				} else if ((animationFinished) && (!footholdReady)) {
					Logger.debug("isAnimationFinished && !isFootholdReady 发送show progressBar event");
					StreetViewContainer.postMessage(1);
				}
			}

			break;
		case 4:
			StreetViewContainer.postMessage(2);
			StreetViewContainer.postMessage(17);
			synchronized (eventLock) {
				// Readiness is recorded only during a move, so event 4 outside a move does not
				// start a load later.
				if (isMoving()) {
					footholdReady = true;
					Logger.debug("isFootholdReady:" + footholdReady);
					if (animationFinished) {
						Logger.debug("EVENT_SHOW_FOOTHOLD， 处理动画结束");
						startFootholdLoad();
					}
				}
			}
			requestRender();
			break;
		case 6:
			updateAnimations();
			break;
		case 8:
			zoomIn();
			break;
		case 13:
			Logger.info("EVENT_LOAD_FOOTHOLD!!!!");
			Object[] args = (Object[]) data;
			final Foothold foothold = (Foothold) args[0];
			final TextureCache texture = (TextureCache) args[1];
			queueGlTask(new GLTask() {
				@Override
				public void run(GL10 gl) {
					foothold.tryDraw(gl, texture);
				}
			});
			requestRender();
			break;
		}
	}

	/**
	 * Runs once per frame through event 6. Each unfinished animation queues its next step and
	 * requests another frame, which keeps frames coming until it ends. A swipe ends 500 ms after
	 * it starts. The end of a zoom also clears focusPoint.
	 */
	private void updateAnimations() {
		synchronized (animationLock) {
			if (flingAnimation != null) {
				if (flingAnimation.moved >= flingAnimation.duration) {
					flingAnimation = null;
					focusPoint = null;
				} else {
					queueGlTask(createFlingTask(flingAnimation));
					requestRender();
				}
			}

			if (swipeAnimation != null) {
				if (System.currentTimeMillis() - swipeAnimation.startTime > 500L) {
					swipeAnimation = null;
				} else {
					queueGlTask(createSwipeTask(swipeAnimation));
					requestRender();
				}
			}
		}
	}

	/**
	 * Set by event 1 and cleared only by resetMovement.
	 */
	private void setMoving() {
		moving = true;
	}

	private void resetMovement() {
		Logger.debug("stopMoveAnim");
		footholdReady = false;
		animationFinished = false;
		moving = false;
	}

	private boolean isMoving() {
		return moving;
	}

	/**
	 * Each run evaluates EasingUtil.easeInQuad at the elapsed time with arguments delta, -delta
	 * and a 500 ms span, and applies the negated value. Fields are read at run time, so a later
	 * cancel still takes effect.
	 */
	private GLTask createSwipeTask(final SwipeAnimation swipe) {
		return new GLTask() {
			@Override
			public void run(GL10 gl) {
				long durationDelta = System.currentTimeMillis()
						- swipe.startTime;
				if (swipe.deltaX != -1.0F) {
					double bearingDelta = EasingUtil.easeInQuad(durationDelta, swipe.deltaX,
							-swipe.deltaX, 500L);
					StreetViewCamera.getInstance().adjustBearing(-(float) bearingDelta);
				}
				if (swipe.deltaY != -1.0F) {
					double tiltDelta = EasingUtil.easeInQuad(durationDelta, swipe.deltaY,
							-swipe.deltaY, 500L);
					StreetViewCamera.getInstance().applyTilt(-(float) tiltDelta);
				}
			}
		};
	}

	/**
	 * moved is increased before the step is applied; updateAnimations uses it to stop the zoom.
	 */
	private GLTask createFlingTask(final FlingAnimation fling) {
		return new GLTask() {
			@Override
			public void run(GL10 gl) {
				double dStep = EasingUtil.easeInQuad(
						System.currentTimeMillis() - fling.startTime, 0.0F,
						fling.distance, 300L);
				fling.moved = (float) (fling.moved + Math.abs(dStep));
				PointF focus = focusPoint;
				if (focus != null) {
					StreetViewCamera.getInstance().rotateToScreenPoint(gl,
							(float) dStep, focus.x, focus.y);
				} else {
					StreetViewCamera.getInstance().updateFov(gl, (float) dStep);
				}
			}
		};
	}

	/**
	 * Reads the whole viewport. GL rows start at the bottom, so source row j is written to row
	 * height-1-j. Bits 16 to 23 and bits 0 to 7 of each pixel trade places, while alpha and green
	 * stay. The RGB_565 bitmap drops alpha, and creation failures, including out-of-memory, return
	 * null.
	 */
	private Bitmap captureFrame(GL10 gl) {
		int width = StreetViewCamera.getInstance().getViewport()[2];
		int height = StreetViewCamera.getInstance().getViewport()[3];

		int[] rawData = new int[width * height];
		int[] data = new int[width * height];

		IntBuffer xpixelbuffer = IntBuffer.wrap(rawData);
		xpixelbuffer.position(0);
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, xpixelbuffer);

		// swap red and blue and flip the rows vertically
		int i = 0;
		int k = 0;
		for (int j = 0; j < height; j++) {
			i = (height - j - 1) * width;
			k = j * width;
			for (int m = 0; m < width; m++) {
				int alpha = rawData[m + k] & 0xFF000000;
				int blue = rawData[m + k] >> 16 & 0xFF;
				int green = rawData[m + k] & 0xFF00;
				int red = (rawData[m + k] << 16 & 0xFF0000);
				data[m + i] = (alpha | red | green | blue);				
			}
		}

		Bitmap capture = null;
		try {
			capture = Bitmap.createBitmap(data, width, height,
					Bitmap.Config.RGB_565);
		} catch (Exception e) {
			capture = null;
		} catch (OutOfMemoryError e) {
			capture = null;
		}

		return capture;

	}

	/**
	 * These setters act only when the value changes: they update the overlay layer and request a
	 * redraw. Setting the same value does nothing.
	 */
	public void setArrowsVisible(boolean visible) {
		if (settings.arrowsVisible != visible) {
			settings.arrowsVisible = visible;
			StreetViewController2.getInstance().getOverlay().setType1Visible(visible);
			requestRender();
		}
	}

	public boolean getArrowsVisible() {
		return settings.arrowsVisible;
	}

	public void setCompassVisible(boolean visible) {
		if (visible != settings.compassVisible) {
			settings.compassVisible = visible;
			StreetViewController2.getInstance().getOverlay().setType2Visible(visible);
			requestRender();
		}
	}

	public boolean getCompassVisible() {
		return settings.compassVisible;
	}

	public void setNavigationVisible(boolean visible) {
		if (settings.navigationVisible != visible) {
			settings.navigationVisible = visible;
			StreetViewController2.getInstance().getOverlay().setType4Visible(visible);
			requestRender();
		}
	}

	public boolean getNavigationVisible() {
		return settings.navigationVisible;
	}

	/**
	 * Takes effect from the next touch event; no redraw is needed.
	 */
	public void setGesturesEnabled(boolean enabled) {
		settings.gesturesEnabled = enabled;
	}

	public boolean getGesturesEnabled() {
		return settings.gesturesEnabled;
	}

	public void setScrollEnabled(boolean enabled) {
		settings.scrollEnabled = enabled;
	}

	public boolean getScrollEnabled() {
		return settings.scrollEnabled;
	}

	public void setIndoorVisible(boolean visible) {
		if (settings.indoorVisible != visible) {
			settings.indoorVisible = visible;
			StreetViewController2.getInstance().getOverlay().setType3Visible(visible);
			requestRender();
		}
	}

	public boolean getIndoorVisible() {
		return settings.indoorVisible;
	}

	/**
	 * Applied on the GL thread during the next frame, which requestRender asks for.
	 */
	public void setZoom(final float zoom)
	{
		queueGlTask(new GLTask() {
			@Override
			public void run(GL10 gl) {
				StreetViewCamera.getInstance().setZoomLevel(gl, zoom);
			}
		});	
		requestRender();
	}
}
