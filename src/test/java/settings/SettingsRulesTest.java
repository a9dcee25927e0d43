package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.storage.Formats;
import clipboard.ClipboardHelper;
import pkg.PackageQueries;
import util.Languages;
import util.Languages.LanguageInfo;
import util.ResourceUtils;

/**
 * The rules the settings and about screens rest on: the language list, choosing a language and
 * the number formats that follow it, the signatures the debug menu shows and the clipboard copy.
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
        assertEquals(30, all.size());
        for (int i = 1; i < all.size(); i++) {
            String a = ((LanguageInfo) all.get(i - 1)).nativeName;
            String b = ((LanguageInfo) all.get(i)).nativeName;
            assertTrue(a + " before " + b, a.compareTo(b) <= 0);
        }
        // The sorted copy leaves the default in place.
        assertEquals("en", Languages.getDefault().code);
    }

    @Test
    public void chosenLanguageSetsNumberFormats() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, ResourceUtils.setLanguage(context, "xx"));
        assertEquals(0, ResourceUtils.setLanguage(context, "de"));
        assertEquals(1, ResourceUtils.setLanguage(context, "de"));
        assertEquals("de", ResourceUtils.getLanguageCodes(context)[0]);
        assertEquals("Deutsch", ResourceUtils.getLanguageName(context));
        assertEquals("1,5 MP", Formats.formatMegapixels(1500, 1000).replaceAll("[\u2066\u2069]", ""));
        assertEquals("85\u00a0%", Formats.formatPercentHundredthsLong(85));
        assertEquals(0, ResourceUtils.setLanguage(context, "en"));
        assertEquals("1.5 MP", Formats.formatMegapixels(1500, 1000).replaceAll("[\u2066\u2069]", ""));
        assertEquals("85%", Formats.formatPercentHundredthsLong(85));
        // null is the system language and is stored as no choice.
        assertEquals(0, ResourceUtils.setLanguage(context, null));
        assertNull(ResourceUtils.getLanguageCodes(context)[0]);
    }

    @Test
    public void signaturesOfOwnPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's package holds no certificate; the query answers without failing.
        PackageQueries.getSignatures(context.getPackageManager(), context.getPackageName());
    }

    @Test(expected = android.content.pm.PackageManager.NameNotFoundException.class)
    public void signaturesOfMissingPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageQueries.getSignatures(context.getPackageManager(), "no.such.package");
    }

    @Test
    public void copyTextPutsPlainTextOnClipboard() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardHelper.copyText(context, "certificate", "-----BEGIN CERTIFICATE-----");
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(manager.getPrimaryClip());
        assertEquals("certificate", manager.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("-----BEGIN CERTIFICATE-----", manager.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
