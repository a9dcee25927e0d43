/*
 * Checks that a photo's info line in the file browser is readable in both themes. The browser is
 * opened through the launcher's action 3, and the browser's list is waited on until it holds the
 * one photo row. The row's first text that is not a CheckedTextView is measured for contrast
 * against its panel colour. The test first writes a photo and stores its folder as the browser's
 * last directory, so the list opens on it. It measures once in the theme in effect at start and
 * again after switching to light, and each run builds a fresh launcher and browser.
 */
package app.storage;

import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.waitFor;
import static app.activity.EditorThemeJobsTest.panelColor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.activity.EditorSupport;
import app.activity.FileBrowserActivity;
import app.activity.MainActivity;
import app.database.AppDatabase;
import app.dialog.AppSettings;

/** The file browser (the launcher's tile below Android 10): a photo's date and size line reads in both themes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserInfoJobsTest {

    /** The contrast of the photo row's info line against the row, in the browser opened from the launcher. */
    private static double infoContrast() throws Exception {
        MainActivity main = EditorSupport.launcher();
        // The launcher's action 3 (its tile shows below API 29).
        ReflectionHelpers.callInstanceMethod(main, "runAction", ClassParameter.from(int.class, 3));
        // The browser is built from the intent the launcher just started, so it receives whatever
        // extras the launcher's action put there.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AdapterView<?> list = find(browser.getWindow().getDecorView(), AdapterView.class);
        // Exactly one row is expected because the test's folder holds only the single photo
        // written before the call.
        waitFor("listed", () -> list.getChildCount() == 1);
        List<TextView> texts = new ArrayList<>();
        collect(list.getChildAt(0), TextView.class, texts);
        // Checkable rows are dropped, so the first TextView left in depth-first order is taken as
        // the info line.
        texts.removeIf(t -> t instanceof CheckedTextView);
        TextView info = texts.get(0);
        // calculateContrast returns a ratio from 1 (same colour) to 21 (black on white), with the
        // row's panel colour as the background.
        return ColorUtils.calculateContrast(info.getCurrentTextColor(), panelColor(info));
    }

    @Test
    public void infoLineReadsInTheDarkAndTheLightTheme() throws Exception {
        // The photo goes into the app's own external Pictures folder, which needs no storage
        // permission.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Pictures");
        makePhoto(dir, "a.png", 20, 10, Color.RED);
        // With the last directory stored, the browser lists this folder instead of a default one.
        AppDatabase.getInstance().putString("FileBrowser.LastDir", dir.getAbsolutePath());
        double dark = infoContrast();
        // 4.5 is the WCAG AA minimum contrast for normal-size text.
        assertTrue("dark " + dark, dark >= 4.5);
        // The setting is changed before the second call, so the newly built activities pick up the
        // light theme.
        AppSettings.setTheme("light");
        double light = infoContrast();
        assertTrue("light " + light, light >= 4.5);
    }
}
