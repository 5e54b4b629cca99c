package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the touches on the map view and tells its listeners: a finger down, its moves (to the
 * gesture listeners) and its lift.
 */
public class TouchHandler {
    private final List<GestureDetectorListener> listeners = new CopyOnWriteArrayList<GestureDetectorListener>();

    public TouchHandler(Context context) {
    }

    public void addListener(GestureDetectorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GestureDetectorListener listener) {
        listeners.remove(listener);
    }

    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        for (GestureDetectorListener listener : listeners) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (listener instanceof GestureListener) {
                        ((GestureListener) listener).onMove(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onUp(x, y);
                    break;
                default:
                    break;
            }
        }
        return true;
    }
}
