/*
 * Sets the display cutout mode on window layout params, a field that exists only from API 28 (P).
 */
package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Window layout settings that exist only on newer platforms.
 */
public abstract class WindowLayoutHelper {

    /**
     * Sets how the window is laid out around a display cutout: a
     * WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_* value. Does nothing before API 28.
     */
    public static void applyInsetsMode(WindowManager.LayoutParams layoutParams, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The field is touched only where it exists, so callers need no version check of their
            // own.
            layoutParams.layoutInDisplayCutoutMode = mode;
        }
    }
}
