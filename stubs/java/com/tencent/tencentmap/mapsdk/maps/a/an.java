package com.tencent.tencentmap.mapsdk.maps.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside analytics client that BeaconAPI drives: it keeps the start-up values
 * and the events it is given, in memory, and sends nothing.
 */
public final class an {
    /** One reported event, as it was given. */
    public record Event(String code, boolean success, long consumeTime, long size, Map<String, String> params,
                        boolean inTime) {
    }

    public static volatile boolean flagA;
    public static volatile boolean flagB;
    public static volatile String appKey;
    public static volatile String version;
    public static volatile Context context;
    public static volatile String userId;
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private an() {
    }

    public static void a(boolean first, boolean second) {
        flagA = first;
        flagB = second;
    }

    public static void b(String key) {
        appKey = key;
    }

    public static void a(String appVersion) {
        version = appVersion;
    }

    public static void a(Context appContext) {
        context = appContext;
    }

    public static void c(String id) {
        userId = id;
    }

    /**
     * Keeps the event and answers whether it was taken: an event needs a code, and the client
     * takes events only once it was started with a context.
     */
    public static boolean a(String code, boolean success, long consumeTime, long size, Map<String, String> params,
                            boolean inTime) {
        if (code == null) {
            throw new IllegalArgumentException("event code is null");
        }
        if (context == null) {
            return false;
        }
        events.add(new Event(code, success, consumeTime, size, params, inTime));
        return true;
    }
}
