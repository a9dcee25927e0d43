/*
 * Reads and writes strings in one private SharedPreferences file through the application context.
 * When that context is not available, reads return "" and writes are dropped.
 */
package app.activity;

import android.content.Context;
import android.content.SharedPreferences;

import app.application.LApplication;

/**
 * Settings kept apart from AppDatabase, in the app's shared preferences "PreferenceHelper": the
 * handles turned off for objects and shapes ("....HandleOff").
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    private static SharedPreferences prefs() {
        Context context = LApplication.getAppContext();
        return context != null ? context.getSharedPreferences("PreferenceHelper", Context.MODE_PRIVATE) : null;
    }

    /** The stored text, or "" when there is none. */
    public static String getString(String key) {
        SharedPreferences p = prefs();
        return p != null ? p.getString(key, "") : "";
    }

    public static void putString(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) {
            // A null value is stored as "", matching what getString returns for a missing key;
            // apply() writes asynchronously.
            p.edit().putString(key, value != null ? value : "").apply();
        }
    }
}
