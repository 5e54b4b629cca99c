package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Work off the main thread, run on the executor given.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Executor executor, Params... params) {
        return executeOnExecutor(executor, params);
    }
}
