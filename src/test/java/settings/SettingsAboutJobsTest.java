/*
 * Drives the Settings and About screens end to end under Robolectric. Activities are built from
 * the intents that the launcher or the previous screen started, the main looper is drained after
 * each action, and views are found by walking the decor view tree. The static helpers are also
 * imported by other test classes, so changing them changes those tests. Settings live in
 * AppSettings and the language in ResourceUtils, and both outlive any activity: that is why a
 * recreated screen reads them back, and why the language is reset after every test.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.activity.AboutActivity;
import app.activity.AboutDetailActivity;
import app.activity.ActivityHelper;
import app.activity.MainActivity;
import app.activity.SettingsActivity;
import app.dialog.AppLinks2;
import app.dialog.AppSettings;
import app.storage.Formats;
import util.Languages;
import util.Languages.LanguageInfo;
import util.ResourceUtils;

/**
 * The jobs of the settings and about screens, run from the launcher as a user would: Settings
 * opens from the home menu, its settings are stored, read back after the screen is recreated and
 * act where they are read; picking a language restarts the app in it with its number formats;
 * About and its detail pages open with their texts, version and links.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutJobsTest {

    @After
    public void resetLanguage() {
        // settingsStoreReadBackAndAct leaves the language at "de", which would otherwise change
        // the strings and number formats seen by later tests.
        ResourceUtils.setLanguage(RuntimeEnvironment.getApplication(), null);
    }

    public static void idle() {
        // Runs every task queued on the main looper, so the clicks, dialog shows and activity
        // starts posted by the code under test have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        // A depth-first, pre-order walk: a view is matched before its children, so results come in
        // tree order and the outermost match comes first. Matches are appended to out, which is
        // also returned so callers can pass a new list inline.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), type, out);
            }
        }
        return out;
    }

    static <T extends View> T first(View root, Class<T> type) {
        List<T> views = find(root, type, new ArrayList<T>());
        // Fails with the type's simple name when the tree holds no such view, instead of an index
        // error from get(0).
        assertTrue("no " + type.getSimpleName(), views.size() > 0);
        return views.get(0);
    }

    public static TextView text(View root, String text) {
        for (TextView view : find(root, TextView.class, new ArrayList<TextView>())) {
            // The whole text must match exactly, so a label followed by a suffix such as " : 80"
            // is not found here, and the first match in tree order wins.
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no text " + text);
    }

    /** The control of a settings row: the view after the row's label. */
    public static View control(View root, String label) {
        TextView labelView = text(root, label);
        // Assumes the label's parent is a ViewGroup and the control is its next sibling; a label
        // that is last in its row gives null.
        ViewGroup row = (ViewGroup) labelView.getParent();
        return row.getChildAt(row.indexOfChild(labelView) + 1);
    }

    public static View latestDialogRoot() {
        // The latest dialog shown by any activity; requiring isShowing makes a dismissed dialog
        // fail here instead of matching stale views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Picks the entry of the list dialog on screen. */
    static void pick(int position) {
        RecyclerView list = first(latestDialogRoot(), RecyclerView.class);
        // Robolectric does not lay out the dialog's list by itself, so the list is scrolled, then
        // measured and laid out at a fixed 1000 by 2000 pixels; only after that can a holder exist
        // for the position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        holder.itemView.performClick();
        idle();
    }

    /** Presses the button of the dialog on screen that shows the text. */
    private static void press(String button) {
        // The button is matched by its visible text inside the latest dialog's tree.
        text(latestDialogRoot(), button).performClick();
        idle();
    }

    public static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        // Checks that the intent targets the expected activity before building it, so a wrong
        // navigation fails on the class name.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String mp() {
        // The megapixel text for a 1500 by 1000 image, with the isolate marks U+2066 and U+2069
        // removed so it can be compared with plain strings. Its decimal separator follows the
        // current language.
        return Formats.formatMegapixels(1500, 1000).replaceAll("[\u2066\u2069]", "");
    }

    @Test
    public void settingsStoreReadBackAndAct() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // isSupportedRequest with the settings option is expected to start SettingsActivity, whose
        // intent is then taken from the shadow's queue of started activities.
        assertTrue(main.isSupportedRequest(ActivityHelper.OPTION_SETTINGS));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        SettingsActivity settings = controller.get();
        View root = settings.getWindow().getDecorView();
        assertEquals(ResourceUtils.getString(settings, 717),
                first(root, Toolbar.class).getTitle().toString());

        // Status bar: stored, and the window follows it at once.
        CompoundButton statusBar = (CompoundButton) control(root, ResourceUtils.getString(settings, 725));
        // The expected value is the opposite of the stored one, so the test works whichever way
        // the setting starts.
        boolean shown = !AppSettings.isShowStatusBar(settings);
        statusBar.performClick();
        assertEquals(shown, AppSettings.isShowStatusBar(settings));
        // isLightStatusBar is read right after the click, with no recreate, to show that the
        // window follows at once.
        assertEquals(shown, settings.isLightStatusBar());

        // Screen brightness: checked stores 100.
        CompoundButton brightness = (CompoundButton) control(root, ResourceUtils.getString(settings, 738));
        brightness.performClick();
        assertEquals(100, AppSettings.getBrightness());

        // Number of recent photos and undo mode, picked from their lists.
        control(root, ResourceUtils.getString(settings, 744)).performClick();
        // The picked list position becomes the stored value: position 25 stores 25, and position 2
        // of the undo list stores mode 2.
        pick(25);
        assertEquals(25, AppSettings.getRecentMax());
        control(root, ResourceUtils.getString(settings, 85)).performClick();
        pick(2);
        assertEquals(2, AppSettings.getUndoEnabled());

        // Read back after the screen is made again.
        controller.recreate();
        // recreate makes a new SettingsActivity instance, so the activity and its root are fetched
        // again below; the old views would still hold the values from before.
        idle();
        settings = controller.get();
        root = settings.getWindow().getDecorView();
        assertEquals(shown, ((CompoundButton) control(root, ResourceUtils.getString(settings, 725))).isChecked());
        assertTrue(((CompoundButton) control(root, ResourceUtils.getString(settings, 738))).isChecked());
        assertEquals("25", ((TextView) control(root, ResourceUtils.getString(settings, 744))).getText().toString());
        // For undo mode 2 the row shows string 741 rather than a number.
        assertEquals(ResourceUtils.getString(settings, 741),
                ((TextView) control(root, ResourceUtils.getString(settings, 85))).getText().toString());

        // Language: the list holds the system default first, then the languages by native name.
        assertEquals("1.5 MP", mp());
        control(root, ResourceUtils.getString(settings, 727)).performClick();
        // Row 0 of the list is the system default, so counting starts at 1 and rises by one for
        // each language sorted before "de". For example, two languages sorted ahead give row 3.
        int german = 1;
        for (Object o : Languages.getAllSortedByNativeName()) {
            if ("de".equals(((LanguageInfo) o).code)) {
                break;
            }
            german++;
        }
        pick(german);
        // Confirming stores the language and starts MainActivity. The label and the number format
        // are then checked on the same root, with no recreate.
        press(ResourceUtils.getString(settings, 61));
        assertEquals("de", ResourceUtils.getLanguage(settings));
        assertEquals("Deutsch", ((TextView) control(root, ResourceUtils.getString(settings, 727))).getText().toString());
        assertEquals("1,5 MP", mp());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The launcher built from the restart intent must still report "de", so the language is
        // not tied to the Settings activity.
        MainActivity restarted = open(MainActivity.class, restart);
        assertEquals("1,5 MP", mp());
        assertEquals("de", ResourceUtils.getLanguage(restarted));
    }

    @Test
    public void aboutAndDetailPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(main.isSupportedRequest(ActivityHelper.OPTION_ABOUT));
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        View root = about.getWindow().getDecorView();
        Context context = about;

        // Name, version and links.
        text(root, ResourceUtils.getString(context, 1));
        // The version text must match this exact string.
        text(root, "11.3");
        for (String link : new String[] { "Github", "FAQ", "Coolapk", "Security", "Privacy", "Terms", "License", "Contact" }) {
            // isShown needs the view and all its ancestors to be visible, so a link inside a
            // hidden section fails here.
            assertTrue(link, text(root, link).isShown());
        }
        text(root, "Privacy").performClick();
        // The privacy link starts a VIEW intent carrying the URL as its data, rather than opening
        // a screen of the app.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://policies.google.com/privacy", view.getDataString());

        // The changelog and translators pages.
        text(root, ResourceUtils.getString(context, 758)).performClick();
        // The detail page is chosen by the intent action, "changelog" or "translators". Each sets
        // its toolbar title to the string of the tapped row and loads its own URL into the
        // WebView.
        Intent changelog = shadowOf(about).getNextStartedActivity();
        assertEquals("changelog", changelog.getAction());
        AboutDetailActivity detail = open(AboutDetailActivity.class, changelog);
        View detailRoot = detail.getWindow().getDecorView();
        assertEquals(ResourceUtils.getString(detail, 758), first(detailRoot, Toolbar.class).getTitle().toString());
        assertEquals(AppLinks2.changelogUrl(detail), shadowOf(first(detailRoot, WebView.class)).getLastLoadedUrl());

        // root still belongs to the About activity; opening the detail activity did not replace
        // it.
        text(root, ResourceUtils.getString(context, 759)).performClick();
        Intent translators = shadowOf(about).getNextStartedActivity();
        assertEquals("translators", translators.getAction());
        detail = open(AboutDetailActivity.class, translators);
        detailRoot = detail.getWindow().getDecorView();
        assertEquals(ResourceUtils.getString(detail, 759), first(detailRoot, Toolbar.class).getTitle().toString());
        assertEquals(AppLinks2.aboutUrl(detail), shadowOf(first(detailRoot, WebView.class)).getLastLoadedUrl());
    }
}
