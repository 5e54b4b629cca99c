package com.tencent.tencentmap.mapsdk.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayMapView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;

import standin.RecordingGL;

/**
 * A vector map in an Activity, for the tests: they play the host's part, the GL surface (480 by
 * 800), its frames and the touches on it, with the main looper's clock.
 */
final class TestMap {
    final MapView view;
    final TencentMap map;
    final OverlayMapView glView;
    final RecordingGL recorder = new RecordingGL();
    final GL10 gl = recorder.gl();
    private long downTime;

    TestMap(boolean laidOut) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MapView(activity);
        activity.setContentView(view);
        map = view.getMap();
        glView = (OverlayMapView) view.getChildAt(0);
        glView.onSurfaceCreated(gl, null);
        if (laidOut) {
            layOut();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void layOut() {
        glView.onSurfaceChanged(gl, 480, 800);
    }

    void close() {
        view.onPause();
        view.onDestroy();
    }

    /**
     * Lets other threads run until the condition holds or the time is up, the main looper kept
     * going meanwhile.
     */
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            after(20);
            glView.onDrawFrame(gl);
        }
    }

    LatLng at(float x, float y) {
        return map.getProjection().fromScreenLocation(new Point((int) x, (int) y));
    }

    Point on(LatLng point) {
        return map.getProjection().toScreenLocation(point);
    }

    /**
     * One touch event at the current time; xy holds one or two fingers.
     */
    void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        glView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A tap, and the wait after it for no second tap.
     */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        after(50);
        touch(MotionEvent.ACTION_UP, x, y);
        after(400);
    }

    /**
     * One finger from (x, y) by (dx, dy) in steps 10 ms apart, after holding still as long as
     * given.
     */
    void drag(float x, float y, float dx, float dy, int steps, long hold) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        after(hold);
        for (int i = 1; i <= steps; i++) {
            after(10);
            touch(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }
}
