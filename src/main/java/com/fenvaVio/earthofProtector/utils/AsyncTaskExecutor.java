package com.fenvaVio.earthofProtector.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool instead of the serial executor, so the config fetch
 * and the extraction poll run side by side.
 */
public class AsyncTaskExecutor {
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeConcurrently(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
