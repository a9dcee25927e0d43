/*
 * Checks the catalog in util.Languages through its static lookups: the default's code, null for a
 * null or unknown code, one entry's native name and right-to-left flag, and the size and order of
 * the sorted list.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.Languages;
import util.Languages.LanguageInfo;

/**
 * The rules the settings screen's language choice rests on: the language list it offers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void languageList() {
        assertEquals("en", Languages.getDefault().code);
        assertNull(Languages.findByCode(null));
        assertNull(Languages.findByCode("xx"));
        assertEquals("Deutsch", Languages.findByCode("de").nativeName);
        assertTrue(Languages.findByCode("he").rightToLeft);
        List all = Languages.getAllSortedByNativeName();
        // Pinned to the catalog's size; adding or removing a language means changing this number.
        assertEquals(30, all.size());
        for (int i = 1; i < all.size(); i++) {
            String a = ((LanguageInfo) all.get(i - 1)).nativeName;
            String b = ((LanguageInfo) all.get(i)).nativeName;
            // compareTo orders by UTF-16 code units, not by a locale's collation, so the sorted
            // list must also hold in that plain order.
            assertTrue(a + " before " + b, a.compareTo(b) <= 0);
        }
        // The sorted copy leaves the default in place.
        assertEquals("en", Languages.getDefault().code);
    }
}
