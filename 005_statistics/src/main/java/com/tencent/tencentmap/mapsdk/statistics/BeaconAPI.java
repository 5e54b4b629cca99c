/*
 * Static entry points for recording named statistics events. initBeacon configures the backend
 * once with the application context, and the accumulateEvent overloads and OnUserActionEvent
 * forward events to an.a. Every call catches both Exception and Error and prints the stack trace,
 * so failures here never reach the caller.
 */
package com.tencent.tencentmap.mapsdk.statistics;

import android.content.Context;

import com.tencent.map.lib.util.StringUtil;
import com.tencent.tencentmap.mapsdk.maps.a.an;
import com.tencent.tencentmap.mapsdk.maps.a.hs;
import com.tencent.tencentmap.mapsdk.maps.a.ic;

import java.util.Map;

public class BeaconAPI {
    public static final String COMMON_APP_KEY = "YOUR_COMMON_APP_KEY";
    public static final String DIDI_APP_KEY = "YOUR_DIDI_APP_KEY";

    public static void initBeacon(Context context) {
        if (context != null) {
            // Swapping in the application context means no caller's Activity is held. A null
            // context is not rejected and is passed on to an.a as null.
            context = context.getApplicationContext();
        }
        try {
            an.a(false, false);
            an.b(hs.c());
            an.a("4.2.2");
            an.a(context);
            if (!StringUtil.isEmpty(ic.a)) {
                // Sends the hash as a decimal string, so a hash of -5 becomes "-5". Nothing is
                // sent when ic.a is empty.
                an.c(Integer.toString(ic.a.hashCode()));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Intentionally empty, so calling it has no effect.
     */
    public static void destroyBeacon() {
    }

    public static void accumulateEvent(String name) {
        if (name != null) {
            // With no timing given, the event is counted as a success with consumeTime -1.
            accumulate(name, true, -1, null, false);
        }
    }

    public static void accumulateEvent(String name, boolean isSuccess, long consumeTime) {
        if (name != null) {
            accumulate(name, isSuccess, consumeTime, null, false);
        }
    }

    public static void accumulateEvent(String name, boolean isSuccess, long consumeTime, Map<String, String> map) {
        if (name != null) {
            accumulate(name, isSuccess, consumeTime, map, false);
        }
    }

    /**
     * Returns an.a's result unchanged, or false if the call throws anything.
     */
    public static boolean OnUserActionEvent(String eventCode, boolean isSuccess, long consumeTime, long size, Map<String, String> map, boolean inTime) {
        try {
            return an.a(eventCode, isSuccess, consumeTime, size, map, inTime);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        } catch (Error error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Every accumulateEvent overload reaches this method with inTime false. A null name is dropped
     * before it gets here.
     */
    private static void accumulate(String eventCode, boolean isSuccess, long consumeTime, Map<String, String> map, boolean inTime) {
        try {
            // Size is not tracked for accumulated events.
            an.a(eventCode, isSuccess, consumeTime, -1, map, inTime);
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }
}
