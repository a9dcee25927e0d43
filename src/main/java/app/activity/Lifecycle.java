/*
 * Checks a uri's scheme against a fixed allow-list before anything is loaded, as a static helper
 * with no state.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;

/**
 * The gate screens pass a picked or received uri through before loading it: a uri the app cannot
 * open (none, or one of a scheme no resolver serves) is not loaded.
 */
public final class Lifecycle {

    /**
     * Private, so the class is only used through its static method.
     */
    private Lifecycle() {
    }

    /**
     * True when the uri must not be loaded: null, or a scheme other than content, file,
     * android.resource and the app's own create and recent uris.
     */
    public static boolean isBlocked(Context context, Uri uri) {
        if (uri == null) {
            return true;
        }
        // The comparison is exact and case-sensitive, so "CONTENT", "https" or a relative uri with
        // a null scheme are all blocked.
        String scheme = uri.getScheme();
        return !("content".equals(scheme) || "file".equals(scheme)
                || "android.resource".equals(scheme)
                || "create".equals(scheme) || "recent".equals(scheme));
    }
}
