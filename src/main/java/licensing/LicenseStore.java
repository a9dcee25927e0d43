/*
 * Reads and writes licence records in a private SharedPreferences file keyed by product id, with
 * updateLicenses replacing the whole set in one edit.
 */
package licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's licence store: the verified purchase record of each owned product, kept in the
 * SharedPreferences file "licenses" (product id -> record). Also called PurchaseStore by the
 * settings screen.
 */
public final class LicenseStore {
    private static final String FILE = "licenses";

    private LicenseStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isPurchased(Context context, String productId) {
        // Ownership depends on the key's presence alone; the record's text is not read.
        return preferences(context).contains(productId);
    }

    public static void putLicense(Context context, String productId, String record) {
        preferences(context).edit().putString(productId, record).apply();
    }

    /**
     * Replaces every stored licence with the given set. Returns true when that changed anything.
     */
    public static boolean updateLicenses(Context context, Map<String, String> licenses) {
        SharedPreferences preferences = preferences(context);
        Map<String, String> current = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Values are turned into strings so the stored map can be compared with the given one.
            current.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // An unchanged set skips the write and reports false.
        if (current.equals(licenses)) {
            return false;
        }
        // Cleared first so products absent from the given map are removed; apply writes to disk in
        // the background.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, String> entry : licenses.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
        return true;
    }
}
