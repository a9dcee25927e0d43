// Stand-in for the crash reporting service (Firebase Crashlytics is not part of this build).
// Nothing leaves the device: while reporting is on (the consent setting), reports, keys and log
// lines are only written to the log under the tag "CrashReporter".
package services;

import android.content.Context;
import android.util.Log;

public final class CrashReporter {
    private static final String TAG = "CrashReporter";
    /**
     * Held only in memory, so reporting is on again in each new process, whereas Crashlytics keeps
     * its setting across restarts.
     */
    private static volatile boolean enabled = true;

    private CrashReporter() {
    }

    public static void init(Context context) {
        Log.i(TAG, "init: reporting " + (enabled ? "on" : "off"));
    }

    public static void setEnabled(boolean enabled) {
        CrashReporter.enabled = enabled;
        Log.i(TAG, "reporting " + (enabled ? "on" : "off"));
    }

    public static void log(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void recordException(Throwable e) {
        if (enabled) {
            Log.w(TAG, "non-fatal", e);
        }
    }

    public static void report(Throwable e) {
        recordException(e);
    }

    public static void setCustomKey(String key, String value) {
        if (enabled) {
            Log.i(TAG, "key " + key + "=" + value);
        }
    }

    /** Records the open tab of the editor as a custom key. */
    public static void setTabKey(String tabId) {
        setCustomKey("tab", tabId);
    }
}
