/*
 * Launches the system developer options screen. When startActivity throws, the exception is logged
 * and error 21 is shown, so the caller does not crash.
 */
package system;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import lib.widget.ErrorReporter;
import log.Log2;

/**
 * Opens pages of the system settings.
 */
public final class SystemSettings {

    private SystemSettings() {
    }

    /**
     * The developer options page (where "Don't keep activities" is switched off).
     */
    public static void openDeveloperOptions(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            Log2.logException(e);
            ErrorReporter.showError(context, 21);
        }
    }
}
