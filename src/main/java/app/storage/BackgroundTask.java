/*
 * Runs doInBackground on a new named thread and posts every callback through one main looper
 * handler. Because of that, the callbacks run on the main thread in the order they were posted.
 * The cancelled flag is shared: it is set from any thread and read both by the work and by the
 * final callback.
 */
package app.storage;

import android.os.Handler;
import android.os.Looper;

/**
 * Work run on its own thread, named by the task, with its steps reported on the main thread:
 * onProgressUpdate for each publishProgress value, then onPostExecute once doInBackground
 * returns, or onCancelled instead when cancel was called.
 */
public abstract class BackgroundTask {
    private final String name;
    /**
     * Bound to the main looper, so the callbacks run on the main thread whichever thread built the
     * task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is written on one thread and read on the worker and the main thread.
     */
    private volatile boolean cancelled;
    private Thread thread;

    public BackgroundTask(String name) {
        this.name = name;
    }

    /**
     * Call on the main thread, once.
     */
    public final void execute() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground();
                } catch (Throwable t) {
                    log.Log2.logException(t);
                }
                // Progress posts from the worker were queued earlier on the same handler, so every
                // onProgressUpdate runs before this final callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the final post runs, so a cancel that comes after
                        // the work has finished but before this point still gives onCancelled.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute();
                        }
                    }
                });
            }
        }, name);
        thread.start();
    }

    /**
     * Asks the work to stop; doInBackground reads isCancelled to leave early.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Hands value to onProgressUpdate on the main thread.
     */
    protected final void publishProgress(final Object value) {
        // Each value is captured by its own Runnable, so a value reaches onProgressUpdate as it
        // was when publishProgress was called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(value);
            }
        });
    }

    protected abstract void doInBackground();

    protected void onProgressUpdate(Object value) {
    }

    protected void onPostExecute() {
    }

    protected void onCancelled() {
    }
}
