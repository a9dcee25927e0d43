/*
 * Caches one character BreakIterator for the app locale, creating it lazily and discarding it when
 * the locale changes. Both methods synchronize on the holder, so a locale update and an iterator
 * creation never interleave. Calling updateLocale first makes the next getIterator build for the
 * context's locale.
 */
package app.text;

import android.content.Context;

import util.ResourceUtils;

import java.text.BreakIterator;
import java.util.Locale;

public class BreakIteratorHolder {
    private Locale locale;
    private BreakIterator iterator;

    public synchronized BreakIterator getIterator() {
        if (iterator == null) {
            log.Log2.log("LBreakIteratorHolder", "getCharacterInstance: create for " + locale);
            // locale is null until updateLocale has run, and then the default locale is used.
            if (locale != null)
                iterator = BreakIterator.getCharacterInstance(locale);
            else
                iterator = BreakIterator.getCharacterInstance();
        }
        return iterator;
    }

    // Drops the cached iterator when the locale has changed.
    public synchronized void updateLocale(Context c) {
        Locale l = ResourceUtils.getLocale(c);
        // Calling equals on the new locale handles the initial null, so the first update always
        // clears the cache.
        if (!l.equals(locale)) {
            log.Log2.log("LBreakIteratorHolder", "updateLocale: " + locale + " -> " + l);
            locale = l;
            iterator = null;
        }
    }
}
