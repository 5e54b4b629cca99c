/*
 * Drives one camera animation: setters choose any mix of translation, zoom, center, rotation and
 * skew, and update() is called each frame to produce that frame's values. The first update() takes
 * starting values from the ParamsSource and fixes the targets. Every call maps elapsed time over
 * duration through the interpolator. Translation and scale come out as increments since the
 * previous frame, while center, rotation and skew come out as absolute values. update() returns
 * true once the time fraction reaches 1, posting onFinish first when a callback and a source are
 * both set.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;

public class MapAnimation extends BaseAnimation
{

	private final Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			if (MapAnimation.this.callback == null)
				return;
			MapAnimation.this.callback.onFinish();
		}
	};
	private final Runnable cancelRunnable = new Runnable() {
		@Override
		public void run() {
			if (MapAnimation.this.callback == null)
				return;
			MapAnimation.this.callback.onCancel();
		}
	};
	private ParamsSource listener = null;
	/**
	 * Default length in milliseconds, compared against SystemClock.uptimeMillis.
	 */
	protected long duration = (500L);
	private boolean started = false;
	protected long startTime = 0;
	private Interpolator interpolator = new LinearInterpolator();
	private TencentMap.CancelableCallback callback = null;
	private boolean navigating = false;

	/**
	 * Once true, update() treats the time fraction as 1. It is set by cancel(), or by a frame in
	 * which no component is still changing.
	 */
	private boolean finished = false;
	private boolean translating = false;

	private int totalDx = 0;
	private int totalDy = 0;
	private int deltaX = 0;
	private int lastX = 0;
	private int deltaY = 0;
	private int lastY = 0;

	private boolean zoomToMode = false;
	private boolean zoomByMode = false;
	private boolean scaleMode = false;
	private boolean zoomReached = false;
	private float zoomToLevel = 0;
	private float zoomByRate = 0;
	private double scaleStart = 0;
	private double scaleRatio = 0;
	private double scaleTarget = 0;
	private double lastScaleRatio = 1;

	private boolean hasFocus = false;
	private int focusX = 0;
	private int focusY = 0;

	private boolean geoCenterSet = false;
	int geoTargetLat = 0;
	int geoTargetLng = 0;
	int startLat = 0;
	int startLng = 0;
	int deltaLat = 0;
	int deltaLng = 0;
	int curLat = 0;
	int curLng = 0;

	private boolean rotateSet = false;
	float rotateTarget = 0;
	float startRotate = 0;
	float deltaRotate = 0;
	float curRotate = 0;

	private boolean skewSet = false;
	float skewTarget = 0;
	float startSkew = 0;
	float deltaSkew = 0;
	float curSkew = 0;

	public MapAnimation(int type) {
		super(type, null);
	}

	public void setParamsSource(ParamsSource listener) {
		this.listener = listener;
	}

	@Override
	protected boolean update() {
		// The snapshot runs only on the first call, so start values reflect the map when the
		// animation begins rather than when it was configured.
		if (!started) {
			started = true;

			if (translating) {
				lastX = 0;
				lastY = 0;
			}

			if (scaleMode) {
				scaleTarget = scaleStart / listener.getScale();
				lastScaleRatio = 1;
			} else if (zoomToMode) {
				// Clamp the level to the maximum zoom, which is 19 when there is no source.
				int imaxlevel = 19;
				if (listener != null) {
					imaxlevel = listener.getMaxZoom();
				}

				if (zoomToLevel >= imaxlevel) {
					zoomToLevel = imaxlevel ;
				}

				if (listener != null) {
					float fcurlevel = listener.getZoomLevel();
					// The map is already at this level, so the zoom does not hold the animation
					// open.
					if (Math.abs(zoomToLevel - fcurlevel) < 0.001) {
						zoomReached = true;
					}
				}

				// Target scale is 1/2^(max - level) divided by the current scale: max 19 and level
				// 17 give 0.25, and with a current scale of 0.125 the frame ratios multiply to 2.
				float fLevelSpan = imaxlevel - zoomToLevel;
				scaleStart = 1 / Math.pow(2, fLevelSpan);
				scaleTarget = (listener != null) ? scaleStart / listener.getScale() : scaleStart;
				lastScaleRatio = 1;
			} else if (zoomByMode) {
				float fSpanRate = 0;
				if (Math.abs(zoomByRate) < 0.001) {
					zoomReached = true;
				}
				// Negative rates zoom out and positive rates zoom in: -1 gives 0.5, and 2 gives 4.
				if (zoomByRate < 0) {
					zoomByRate = Math.abs(zoomByRate);
					fSpanRate = (float) (1 / Math.pow(2, zoomByRate));
				} else {
					fSpanRate = (float) (1 / Math.pow(0.5, zoomByRate));
				}

				scaleTarget = fSpanRate;
				lastScaleRatio = 1;
			}

			if (geoCenterSet) {
				GeoPoint geoCenter = null;
				if (listener != null) {
					if (navigating) {
						geoCenter = listener.getNavigationCenter();
					} else {
						geoCenter = listener.getGeoCenter();
					}

					if (geoCenter != null) {
						startLat = geoCenter.getLatitudeE6();
						startLng = geoCenter.getLongitudeE6();

						deltaLat = geoTargetLat - startLat;
						deltaLng = geoTargetLng - startLng;
					}
				}
			}

			if (rotateSet) {
				if (listener != null) {
					startRotate = listener.getRotation();
				}

				deltaRotate = rotateTarget - startRotate;

				// Takes the shorter way round: from 350 to 10, the raw delta of -340 becomes 20.
				if (deltaRotate > 180.0f) {
					deltaRotate -= 360.0f;
				} else if (deltaRotate < -180.0f) {
					deltaRotate += 360.0f;
				}
			}

			if (skewSet && listener != null) {
				startSkew = listener.getSkew();
				deltaSkew = skewTarget - startSkew;
			}

			startTime = currentTime();
		}

		float fTimeRate = 1.0f;

		// After finished is set, the fraction stays at 1, so the next call returns true.
		if (!finished) {
			long ltimeCurrent = currentTime();
			long ltimeSpan = ltimeCurrent - startTime;
			fTimeRate = ltimeSpan / (float) duration;

			if (fTimeRate > 1.0f) {
				fTimeRate = 1.0f;
			}
		}

		float fInterValue = interpolator.getInterpolation(fTimeRate);

		// Assume done, then let any component with a real change clear the flag.
		finished = true;

		if (translating) {
			// Per-frame increment: with totalDx 100, interpolations of 0.3 then 0.5 give 30 then
			// 20. lastX keeps the running total, so the increments add up to totalDx by the final
			// frame.
			deltaX = (int) (totalDx * fInterValue);
			deltaY = (int) (totalDy * fInterValue);

			int temx = deltaX - lastX;
			int temy = deltaY - lastY;

			lastX = deltaX;
			lastY = deltaY;

			deltaX = temx;
			deltaY = temy;

			if (Math.abs(totalDx) > 0 || Math.abs(totalDy) > 0) {
				finished = false;
			}
		}

		if (zoomToMode || zoomByMode || scaleMode) {
			// Follows a linear path from 1 to the target and returns the ratio to the previous
			// frame: toward 2, values of 1.5 then 2 give 1.5 then about 1.333, whose product is 2.
			scaleRatio = 1.0 + (scaleTarget - 1.0) * fInterValue;

			double temrate = scaleRatio / lastScaleRatio;
			lastScaleRatio = scaleRatio;
			scaleRatio = temrate;

			if (!zoomReached) {
				finished = false;
			}
		}

		if (geoCenterSet) {
			// Absolute E6 position; a change of one unit or less on both axes does not hold the
			// animation open, and rotation and skew likewise need more than one degree.
			curLat = startLat + (int) (deltaLat * fInterValue);
			curLng = startLng + (int) (deltaLng * fInterValue);

			if (Math.abs(deltaLat) > 1 || Math.abs(deltaLng) > 1) {
				finished = false;
			}
		}

		if (rotateSet) {
			curRotate = startRotate + deltaRotate * fInterValue;

			if (Math.abs(deltaRotate) > 1.0f) {
				finished = false;
			}
		}

		if (skewSet) {
			curSkew = startSkew + deltaSkew * fInterValue;

			if (Math.abs(deltaSkew) > 1.0f) {
				finished = false;
			}
		}

		if (fTimeRate >= 1.0f) {
			// The finish callback is posted only when both the callback and the source are set.
			if (callback != null && listener != null) {
				listener.runOnMainThread(finishRunnable);
			}
			return true;
		}

		return false;
	}

	/**
	 * Uptime does not jump when the wall clock changes.
	 */
	protected long currentTime() {
		return SystemClock.uptimeMillis();
	}

	public void setTranslate(int x, int y) {
		if (x == 0 && y == 0) {
			translating = false;
		}

		totalDx = x;
		totalDy = y;

		translating = true;
	}

	public boolean hasTranslate() {
		return translating;
	}

	public int getTranslateX() {
		return deltaX;
	}

	public int getTranslateY() {
		return deltaY;
	}

	/**
	 * Levels at or below zero are ignored; anything above the maximum is clamped when the
	 * animation starts.
	 */
	public void setZoomTo(float zoomto) {
		if (zoomto <= 0) {
			return;
		}

		zoomToLevel = zoomto;
		zoomToMode = true;
	}

	public void setZoomBy(float zoomby) {
		if (zoomby == 0) {
			return;
		}

		zoomByRate = zoomby;
		zoomByMode = true;
	}

	public boolean hasScale() {
		return (zoomByMode || zoomToMode || scaleMode);
	}

	public float getCurrentScale() {
		return (float) scaleRatio;
	}

	public void setFocus(int x, int y) {
		focusX = x;
		focusY = y;

		hasFocus = true;
	}

	public boolean hasFocus() {
		return hasFocus;
	}

	public int getFocusX() {
		return focusX;
	}

	public int getFocusY() {
		return focusY;
	}

	/**
	 * Target in E6 units. The start comes from the navigation center after setNavigating(true),
	 * and from the geo center otherwise.
	 */
	public void setGeoCenter(int lat, int lng) {
		geoTargetLat = lat;
		geoTargetLng = lng;

		geoCenterSet = true;
	}

	public boolean hasGeoCenter() {
		return geoCenterSet;
	}

	public int getTargetLatitudeE6() {
		return curLat;
	}

	public int getTargetLongitudeE6() {
		return curLng;
	}

	public void setRotate(float rotate) {
		rotate = normalizeRotate(rotate);
		rotateTarget = rotate;
		rotateSet = true;
	}

	public float getRotate() {
		return curRotate;
	}

	public boolean hasRotate() {
		return rotateSet;
	}

	public void setSkew(float skew) {
		skew = normalizeSkew(skew);
		skewTarget = skew;
		skewSet = true;
	}

	public boolean hasSkew() {
		return skewSet;
	}

	public float getSkew() {
		return curSkew;
	}

	/**
	 * Maps any angle into [0, 360): -30 becomes 330, and 400 becomes 40.
	 */
	private float normalizeRotate(float angle) {
		angle = angle % 360.0f;
		angle = angle + 360.0f;
		angle = angle % 360.0f;

		return angle;
	}

	/**
	 * Same wrap as normalizeRotate, then caps at 45: 60 becomes 45.
	 */
	private float normalizeSkew(float angle) {
		angle = angle % 360.0f;
		angle = angle + 360.0f;
		angle = angle % 360.0f;

		if (angle > 45.0f) {
			angle = 45.0f;
		}

		return angle;
	}

	public void setCallback(TencentMap.CancelableCallback cb) {
		callback = cb;
	}

	/**
	 * Forces finished, so a later update() reports completion at once. Posts onCancel when a
	 * callback and a source are both set.
	 */
	@Override
	public void cancel() {
		super.cancel();

		finished = true;

		if (callback != null && listener != null) {
			listener.runOnMainThread(cancelRunnable);
		}
	}

	public void setDuration(long time) {
		duration = time;
	}

	public void setNavigating(boolean navi) {
		navigating = navi;
	}

	public boolean isNavigating() {
		return navigating;
	}

	/**
	 * Supplies the map's current state and a way to post work to the main thread.
	 */
	public interface ParamsSource
	{
		public abstract float getScale();

		public abstract float getZoomLevel();

		public abstract int getMaxZoom();

		public abstract GeoPoint getGeoCenter();

		public abstract float getRotation();

		public abstract float getSkew();

		public abstract GeoPoint getNavigationCenter();

		public abstract void runOnMainThread(Runnable run);
	}
}
