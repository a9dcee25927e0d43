// Stand-in for the app's remote config (Firebase Remote Config is not part of this build).
// It never fetches: each key answers the default registered through setDefaults, and a key with
// no default answers the empty value of its type ("", false, 0), as remote config does.
package services;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GraphicConfig {
    private static final Map<String, Object> defaults = new ConcurrentHashMap<>();

    private GraphicConfig() {
    }

    public static void setDefaults(Context context, Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                defaults.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static String getString(String key) {
        Object value = defaults.get(key);
        return value != null ? String.valueOf(value) : "";
    }

    public static boolean getBoolean(String key) {
        Object value = defaults.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value != null ? String.valueOf(value).trim().toLowerCase() : "";
        // Accepts true, 1, yes and on, ignoring case, while Remote Config also reads t and y as
        // true.
        return text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("on");
    }

    public static long getLong(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value != null ? Long.parseLong(String.valueOf(value).trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int getInt(String key) {
        return (int) getLong(key);
    }

    /** The numeric value of a key, as getLong. */
    public static long get(String key) {
        return getLong(key);
    }

    public static double getDouble(String key) {
        Object value = defaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value != null ? Double.parseDouble(String.valueOf(value).trim()) : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /** Time of the last successful fetch; 0 because the stand-in never fetches. */
    public static long getLastFetchTime() {
        return 0L;
    }
}
