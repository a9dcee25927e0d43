/*
 * Answers two device questions for setting up the browser: screen size class and API level.
 * Neither answer depends on any state kept here.
 */
package app.webview;

import android.content.Context;
import android.os.Build;

import app.media.DeviceInfo;

/**
 * Facts about the device that decide how the web capture browser is set up.
 */
public abstract class WebViewPackages {

    /**
     * A large screen is one whose smallest width is at least 600 dp, as on tablets.
     */
    public static boolean isLargeScreen(Context context) {
        // The 600 dp limit counts as large, so a smallest width of exactly 600 dp is a large
        // screen.
        return DeviceInfo.getSmallestScreenWidthDp(context) >= 600;
    }

    /**
     * Whether the WebView darkens its pages itself for a dark theme, which it does from Android
     * 10 (API 29) on.
     */
    public static boolean isForceDarkSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
