package app.webview;

import android.content.Context;

import app.media.DeviceInfo;

/**
 * Facts about the device that decide how the web capture browser is set up.
 */
public abstract class WebViewPackages {

    /**
     * A large screen is one whose smallest width is at least 600 dp, as on tablets.
     */
    public static boolean isLargeScreen(Context context) {
        return DeviceInfo.getSmallestScreenWidthDp(context) >= 600;
    }
}
