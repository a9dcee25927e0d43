/*
 * Keeps a process-wide flag so start-up runs once. The flag is set before the bridge is created,
 * so a bridge that is null or throws is not retried in that process.
 */
package app.activity2;

import android.content.Context;

/**
 * The app's one-time start-up work. The first BaseActivity created in a process asks its
 * createAppBridge for one and runs initialize with the application context; subclasses add their
 * own steps after calling super.
 */
public class ActivityBridge {

    private static boolean initialized = false;

    /**
     * Runs the activity's bridge once per process.
     */
    static void initializeOnce(BaseActivity activity) {
        if (initialized) {
            return;
        }
        initialized = true;
        ActivityBridge bridge = activity.createAppBridge();
        if (bridge != null) {
            bridge.initialize(activity.getApplicationContext());
        }
    }

    /**
     * The base step only logs a description of the process.
     */
    public void initialize(Context context) {
        log.Log2.info(this, "initialize: " + ProcessInfo.getInstance().describe());
    }
}
