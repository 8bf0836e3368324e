package ru.dordevia.pdfreader.adapter.asymmetric;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask that can be queued behind the other tasks of this kind.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Its own queue, so these tasks do not wait behind the app's other AsyncTasks.
     */
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Runs the task after the tasks of this kind queued before it, one at a time.
     */
    @SafeVarargs
    public final void executeSerially(Params... params) {
        executeOnExecutor(SERIAL_EXECUTOR, params);
    }
}
