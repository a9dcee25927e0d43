/*
 * Turns a volume name, or before Android Q a file path, into a shared VolumeInfo, creating one the
 * first time each volume key appears. Before Q the key comes from parsing a "/storage/XXXX-XXXX/"
 * segment, with results cached. From Q the caller's name is used, with empty names and
 * "external_primary" folded into the null key.
 */
package app.dialog;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class VolumeResolver {

    private final boolean scopedStorage;
    private final Pattern uuidPattern;
    /**
     * Memoizes parseUuid per path segment, null results included. Like uuidPattern it stays null
     * from Q on, because parseUuid is then never called.
     */
    private final HashMap<String, String> uuidCache;
    private final HashMap<String, VolumeInfo> volumes;

    public VolumeResolver() {
        scopedStorage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        if (scopedStorage) {
            uuidPattern = null;
            uuidCache = null;
        } else {
            uuidPattern = Pattern.compile("^[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}$");
            uuidCache = new HashMap<>();
        }
        volumes = new HashMap<>();
        // The null key is preset at index 0 with an empty display name, so later volumes get
        // indices from 1.
        volumes.put(null, new VolumeInfo(null, "", 0));
    }

    private String parseUuid(String p) {
        if (p == null)
            return null;
        if (!p.startsWith("/storage/"))
            return null;
        // Finds the slash that ends the segment after "/storage/", which is 9 characters long; -1
        // means there is none.
        final int i = p.indexOf('/', 9);
        if (i < 9)
            return null;
        // The segment must be exactly 9 characters. For example, "/storage/1A2B-3C4D/DCIM" gives
        // "1a2b-3c4d", while "/storage/emulated/0" gives null.
        if (i - 9 != 9)
            return null;
        final String s = p.substring(9, i);
        if (uuidCache.containsKey(s))
            return uuidCache.get(s);
        final String v;
        if (uuidPattern.matcher(s).matches())
            v = s.toLowerCase(Locale.US);
        else
            v = null;
        uuidCache.put(s, v);
        return v;
    }

    public VolumeInfo getVolume(String volumeName, String path) {
        // Before Q the caller's volumeName is ignored and the path alone decides.
        if (!scopedStorage) {
            volumeName = parseUuid(path);
        } else if (volumeName == null || volumeName.isEmpty()) {
            volumeName = null;
        } else if ("external_primary".equals(volumeName)) {
            volumeName = null;
        }
        VolumeInfo info = volumes.get(volumeName);
        if (info == null) {
            String dispName = (volumeName != null ? volumeName : "");
            // The index is the map size before insertion, so indices follow first-seen order.
            info = new VolumeInfo(volumeName, dispName, volumes.size());
            volumes.put(volumeName, info);
        }
        return info;
    }
}
