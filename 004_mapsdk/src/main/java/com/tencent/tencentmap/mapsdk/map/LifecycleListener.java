/*
 * Callbacks for stop, restart, resume, pause and destroy events.
 */
package com.tencent.tencentmap.mapsdk.map;

interface LifecycleListener {

    void onStop();

    void onRestart();

    void onResume();

    void onPause();

    void onDestroy();
}
