// Stand-in for the analytics service (Firebase Analytics is not part of this build).
// Nothing leaves the device: while collection is on (the consent setting), events and user
// properties are only written to the log under the tag "Analytics".
package services;

import android.content.Context;
import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Held only in memory, so collection is on again in each new process, whereas Firebase
     * Analytics keeps the setting across restarts.
     */
    private static volatile boolean enabled = true;

    private Analytics() {
    }

    public static void setEnabled(Context context, boolean enabled) {
        Analytics.enabled = enabled;
        Log.i(TAG, "collection " + (enabled ? "on" : "off"));
    }

    public static void logEvent(Context context, String name) {
        if (enabled) {
            Log.i(TAG, "event " + name);
        }
    }

    /** The flag marks events the app sends once per occasion; the stand-in logs them the same way. */
    public static void logEvent(Context context, String name, boolean flag) {
        logEvent(context, name);
    }

    public static void setUserProperty(Context context, String name, String value) {
        if (enabled) {
            Log.i(TAG, "user property " + name + "=" + value);
        }
    }
}
