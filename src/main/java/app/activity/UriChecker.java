package app.activity;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;

import log.Log2;

/**
 * Guards the tools against a file uri that points into the app's own private folder: such a uri
 * is rejected, so another app cannot have this one read its private files.
 */
public class UriChecker {

    public static boolean isRejected(Context context, Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            if (path.equals(dataDir) || path.startsWith(dataDir + "/")) {
                Log2.warn("UriChecker", "rejected: " + uri);
                return true;
            }
        } catch (IOException e) {
            Log2.error(e);
            return true;
        }
        return false;
    }

    /**
     * True when any of the uris is rejected.
     */
    public static boolean isRejected(Context context, List uris) {
        for (Object uri : uris) {
            if (isRejected(context, (Uri) uri)) {
                return true;
            }
        }
        return false;
    }
}
