package com.tencent.tencent.map.lbssdk;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** Tells whether the device has a network to send requests on. */
public final class NetworkChecker {
    /** The active network of the running application, or null when there is none. */
    public static Network getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetwork();
    }
}
