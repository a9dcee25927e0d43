/*
 * Reads and writes app-wide values through the AppDatabase singleton, putting "Shape." before
 * every key so that shape values sit under their own prefix. Each getter hands its default
 * straight to the matching database lookup.
 */
package shape;

import app.database.AppDatabase;

/**
 * Declared abstract and holding only static members, so it is used through the class and cannot be
 * created with new.
 */
public abstract class ShapePrefs {

    public static int getInt(final String key, final int defVal) {
        return AppDatabase.getInstance().getInt("Shape." + key, defVal);
    }

    public static String getString(final String key, final String defVal) {
        return AppDatabase.getInstance().getString("Shape." + key, defVal);
    }

    public static boolean getBoolean(final String key, final boolean defVal) {
        return AppDatabase.getInstance().getBoolean("Shape." + key, defVal);
    }

    public static void putInt(final String key, final int value) {
        AppDatabase.getInstance().putInt("Shape." + key, value);
    }

    public static void putString(final String key, final String value) {
        AppDatabase.getInstance().putString("Shape." + key, value);
    }

    public static void putBoolean(final String key, final boolean value) {
        AppDatabase.getInstance().putBoolean("Shape." + key, value);
    }
}
