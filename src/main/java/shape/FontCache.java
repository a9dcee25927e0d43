/*
 * Keeps one shared cache of Typeface objects keyed by font key. loadTypeface resolves each key to
 * a file through FontInfo and loads it once. The instance methods are synchronized.
 */
package shape;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

import log.Log2;

/**
 * The typefaces of font files, loaded once per font key (see FontInfo). A key whose file cannot
 * be loaded is remembered as failing until it is put again or the cache is cleared.
 */
public class FontCache {

    private static FontCache instance;

    /**
     * A key mapped to null records a failed load, and containsKey tells that apart from a key that
     * was never tried.
     */
    private final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static synchronized FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    private FontCache() {
    }

    /** The typeface of the font with this key, or null when its file cannot be loaded. */
    public synchronized Typeface loadTypeface(Context context, String key) {
        if (key == null) {
            return null;
        }
        if (this.typefaces.containsKey(key)) {
            return this.typefaces.get(key);
        }
        Typeface typeface = null;
        String path = FontInfo.resolveFontFile(context, key);
        // A missing path or file is stored as null without a load attempt. A RuntimeException from
        // loading is logged and also stored as null.
        if (path != null && new File(path).isFile()) {
            try {
                typeface = Typeface.createFromFile(path);
            } catch (RuntimeException e) {
                Log2.logException(e);
                typeface = null;
            }
        }
        this.typefaces.put(key, typeface);
        return typeface;
    }

    /** Forgets what is known of the font with this key (its file was written or removed). */
    public synchronized void put(String key) {
        // The next loadTypeface for this key resolves the file and loads it again.
        this.typefaces.remove(key);
    }

    public synchronized void clear() {
        this.typefaces.clear();
    }
}
