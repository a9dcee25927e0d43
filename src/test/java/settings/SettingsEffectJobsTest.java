/*
 * Checks that settings changed in SettingsActivity act on screens made afterwards, and exercises
 * the file browser, the folder picker and the image browser, under Robolectric with native
 * graphics. Each settings test opens Settings from the launcher and taps a row found by its label.
 * Rows that restart the app are then picked from their list dialog and confirmed, and MainActivity
 * is opened from the intent Settings started. Private fields and methods of the activities are
 * reached by reflection through the helpers of ToolJobsTest. Settings are stored globally, so
 * restoreSettings puts back every one a test may change.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.launcher;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.waitFor;
import static app.activity.ToolJobsTest.field;
import static app.activity.ToolJobsTest.invoke;
import static app.activity.ToolJobsTest.toolIntent;
import static settings.SettingsAboutJobsTest.control;
import static settings.SettingsAboutJobsTest.find;
import static settings.SettingsAboutJobsTest.first;
import static settings.SettingsAboutJobsTest.latestDialogRoot;
import static settings.SettingsAboutJobsTest.open;
import static settings.SettingsAboutJobsTest.pick;
import static settings.SettingsAboutJobsTest.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.activity.ActivityHelper;
import app.activity.BitmapCropView;
import app.activity.FileBrowserActivity;
import app.activity.ImageBrowserActivity;
import app.activity.ImagePicker;
import app.activity.MainActivity;
import app.activity.SettingsActivity;
import app.activity.ToolVideoCaptureActivity;
import app.activity.ToolZipActivity;
import app.curve.LoupeView;
import app.curve.MaskEditView;
import app.database.AppDatabase;
import app.dialog.AppSettings;
import util.ResourceUtils;

/**
 * Settings rows act outside the Settings screen, on the screens made after them (theme, layout
 * direction, status bar, hardware acceleration, magnifier); the file browser shares one file,
 * the folder picker opens on the folder it is given and the image browser bears its launchers'
 * name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsEffectJobsTest {

    /**
     * The application context; its cache and external files directories hold the files these tests
     * create.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSettings() {
        // AppSettings and the layout direction mode outlive the activities, so without this reset
        // one test's choice would shape the screens of the next.
        AppSettings.setTheme("");
        AppSettings.setShowStatusBar(false);
        AppSettings.setHardwareAcceleration(true);
        AppSettings.setMagnifierList("");
        AppSettings.setMagnifierSize(80);
        ResourceUtils.setLayoutDirectionMode(app, 0);
    }

    // -------------------------------------------------------------------------------------------
    // Helpers

    private static View root(Activity activity) {
        // The decor view, the root that the view searches and the inset checks start from.
        return activity.getWindow().getDecorView();
    }

    /** Settings, from the launcher's menu. */
    private static SettingsActivity settings() {
        // launcher() comes from EditorSupport; the settings option must be supported, and the
        // intent it starts is opened as SettingsActivity.
        MainActivity main = launcher();
        assertTrue(main.isSupportedRequest(ActivityHelper.OPTION_SETTINGS));
        return open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Taps the control of the settings row with the label (the view after the label). */
    private static void tapRow(SettingsActivity settings, int label) {
        // The label is a string id, resolved in the screen's current language before the row is
        // searched.
        control(root(settings), ResourceUtils.getString(settings, label)).performClick();
        idle();
    }

    /** Picks a row of a settings list, confirms, and opens the launcher the app restarts to. */
    private static MainActivity pickAndRestart(int label, int position) {
        // Each call opens a new Settings screen. The button with string 61 confirms the pick, and
        // open() checks that the intent Settings then starts targets MainActivity.
        SettingsActivity settings = settings();
        tapRow(settings, label);
        pick(position);
        text(latestDialogRoot(), ResourceUtils.getString(settings, 61)).performClick();
        idle();
        return open(MainActivity.class, shadowOf(settings).getNextStartedActivity());
    }

    // -------------------------------------------------------------------------------------------
    // Settings rows

    @Test
    public void themeRowSetsTheThemeOfNewScreens() {
        // Row 1 gives the light theme and row 0 the dark one. The second call works on a fresh
        // Settings screen made after the first restart.
        assertEquals("light", ResourceUtils.getThemeName(pickAndRestart(719, 1)));
        assertEquals("dark", ResourceUtils.getThemeName(pickAndRestart(719, 0)));
    }

    @Test
    public void layoutDirectionRowTurnsNewScreensRightToLeft() {
        MainActivity main = pickAndRestart(729, 2);
        // Position 2 of the layout direction list makes the restarted launcher's decor view right
        // to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, root(main).getLayoutDirection());
    }

    @Test
    public void statusBarRowShowsOrHidesItOnNewScreens() {
        // The status bar starts hidden because restoreSettings stores false. One tap on the row,
        // with no restart, makes the next launcher show it.
        assertFalse(statusBarShown(launcher()));
        SettingsActivity settings = settings();
        tapRow(settings, 725);
        assertTrue(statusBarShown(launcher()));
    }

    private static boolean statusBarShown(Activity activity) {
        // Visibility is read from the root window insets of the decor view.
        return root(activity).getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
    }

    @Test
    public void hardwareAccelerationRowSetsTheWindowsOfNewScreens() {
        int flag = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // A launcher made with the default setting has the flag set; picking row 1 clears it on
        // the launcher made after the restart.
        assertEquals(flag, launcher().getWindow().getAttributes().flags & flag);
        MainActivity main = pickAndRestart(726, 1);
        assertEquals(0, main.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void magnifierRowShowsItAtItsSizeInTheToolsChosen() throws Exception {
        // Video capture ticked, size 100.
        SettingsActivity settings = settings();
        // Tapping the row opens a dialog of tool checkboxes and a size entry.
        tapRow(settings, 745);
        View dialog = latestDialogRoot();
        // Boxes are matched by tag, not text, and a click toggles, so the box for
        // Tool.VideoCapture ends ticked only if it started unticked.
        for (CheckBox box : find(dialog, CheckBox.class, new ArrayList<>())) {
            if ("Tool.VideoCapture".equals(box.getTag())) {
                box.performClick();
            }
        }
        // The size entry's text starts with string 152 and " : ", followed by the current size, so
        // it is found by prefix; the loop stops after opening its list.
        String size = ResourceUtils.getString(settings, 152) + " : ";
        for (TextView t : find(dialog, TextView.class, new ArrayList<>())) {
            if (t.getText().toString().startsWith(size)) {
                t.performClick();
                idle();
                break;
            }
        }
        pick(2); // 100
        // The button with string 53 closes the magnifier dialog and stores the choices.
        text(dialog, ResourceUtils.getString(settings, 53)).performClick();
        idle();

        // A frame of a video taken to the crop dialog; the crop corner is touched.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Each new shadow player gets a 320 by 240 frame size. The clip file's data source is
            // registered with a 4000 ms duration, so its 16 zero bytes load as a video.
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
        File clip = new File(app.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[16]);
        Uri video = Uri.fromFile(clip);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video, null),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The tool opens with toolIntent(7), and its private loadVideo and captureFrame are called
        // directly. The texture view's surface listener is fired by hand because no real surface
        // appears.
        ToolVideoCaptureActivity activity = open(ToolVideoCaptureActivity.class, toolIntent(7));
        invoke(activity, "loadVideo", new Class<?>[] { Uri.class }, video);
        lib.widget.VideoPlayer player = (lib.widget.VideoPlayer) field(activity, "videoView");
        ((android.view.TextureView.SurfaceTextureListener) player.getView()).onSurfaceTextureAvailable(
                new android.graphics.SurfaceTexture(false), 320, 240);
        idle();
        invoke(activity, "captureFrame", new Class<?>[0]);
        // captureFrame finishes asynchronously, so the test waits until a dialog holding a
        // BitmapCropView is on screen.
        waitFor("crop dialog", () -> !find(latestDialogRoot(), BitmapCropView.class, new ArrayList<>()).isEmpty());
        MaskEditView editor = first(latestDialogRoot(), MaskEditView.class);
        waitFor("laid out", () -> editor.getWidth() > 0);
        // The press lands at the top left of viewRect multiplied by scale, both read from the
        // editor's private fields; pressing that corner is what brings up the loupe.
        float scale = (Float) field(editor, "scale");
        android.graphics.RectF viewRect = (android.graphics.RectF) field(editor, "viewRect");
        long now = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                viewRect.left * scale, viewRect.top * scale, 0));
        idle();

        LoupeView loupe = editor.getMagnifier();
        // The loupe is added to the activity's coordinator, not to the dialog.
        assertSame(activity.getCoordinator(), loupe.getParent());
        assertEquals(View.VISIBLE, loupe.getVisibility());
        waitFor("loupe laid out", () -> loupe.getHeight() > 0);
        // Its square ends one pixel short of the size.
        assertEquals(ResourceUtils.dpToPx(activity, 100), loupe.getHeight() + 1);
    }

    // -------------------------------------------------------------------------------------------
    // Share, folder picker, title

    @Test
    public void fileBrowserSharesOneFileAsItsStream() throws Exception {
        // The provider's roots (and ProviderHelper's context) are kept from the first test that
        // used them; this test's folders are new.
        ReflectionHelpers.setStaticField(app.provider.ProviderHelper.class, "instance", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The folder holds exactly one 40 by 30 red PNG, and storing it as FileBrowser.LastDir
        // makes the browser open in it.
        File dir = new File(app.getExternalFilesDir(null), "Shared");
        makePhoto(dir, "one.png", 40, 30, Color.RED);
        AppDatabase.getInstance().putString("FileBrowser.LastDir", dir.getAbsolutePath());
        MainActivity main = launcher();
        // The launcher's action 3 (its tile shows below API 29).
        invoke(main, "runAction", new Class<?>[] { int.class }, 3);
        FileBrowserActivity browser = open(FileBrowserActivity.class, shadowOf(main).getNextStartedActivity());
        AdapterView<?> list = first(root(browser), AdapterView.class);
        // Waits until both the adapter count and the laid-out child count are 1, so getChildAt(0)
        // below is the row of one.png.
        waitFor("listed", () -> list.getCount() == 1 && list.getChildCount() == 1);
        // The long click goes straight to the list's listener; the popup window it opens holds the
        // entry with string 78.
        list.getOnItemLongClickListener().onItemLongClick((AdapterView) list, list.getChildAt(0), 0, 0);
        idle();
        View popup = shadowOf(browser.getApplication()).getLatestPopupWindow().getContentView();
        text(popup, ResourceUtils.getString(browser, 78)).performClick();
        idle();

        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent in EXTRA_INTENT. Its type matches the PNG, and its
        // stream URI ends with the file name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(stream), String.valueOf(stream).endsWith("one.png"));
    }

    @Test
    public void folderPickerOpensOnTheFolderOfTheSaveName() throws Exception {
        // toolIntent(1) opens the zip tool, and its action button shows the dialog with the save
        // name field.
        ToolZipActivity zip = open(ToolZipActivity.class, toolIntent(1));
        ((View) field(zip, "actionButton")).performClick();
        idle();
        // The save name row of the zip dialog and its folder button (the row shows without the
        // document picker, below API 29).
        View dialog = latestDialogRoot();
        EditText name = null;
        for (EditText e : find(dialog, EditText.class, new ArrayList<>())) {
            // The save name field is the EditText whose text ends with "/a"; if several match, the
            // last one wins.
            if (e.getText().toString().endsWith("/a")) {
                name = e;
            }
        }
        assertNotNull(name);
        File folder = new File(app.getExternalFilesDir(null), "zips");
        // The new name is a file "b" inside the zips folder, so the picker is expected to open on
        // that parent folder.
        name.setText(folder.getPath() + "/b");
        View field = name;
        // Climbs from the EditText to its TextInputLayout; the row holding that layout has the
        // folder button as its last child.
        while (!(field instanceof TextInputLayout)) {
            field = (View) field.getParent();
        }
        ViewGroup row = (ViewGroup) field.getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        idle();

        // The first EditText of the picker dialog holds the path the picker opened on.
        EditText path = first(latestDialogRoot(), EditText.class);
        assertEquals(folder.getPath(), path.getText().toString());
    }

    @Test
    public void imageBrowserIsTitledAsItsLaunchersNameIt() {
        // Photos not readable: no folder's name replaces the title.
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // The browser is started for a result, so its intent comes from the for-result queue. With
        // no photos readable, the toolbar keeps string 228.
        ImagePicker.launchImageBrowserWithConfig(main, 1000, true, "Main");
        ImageBrowserActivity browser = open(ImageBrowserActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(ResourceUtils.getString(browser, 228),
                first(root(browser), Toolbar.class).getTitle().toString());
    }
}
