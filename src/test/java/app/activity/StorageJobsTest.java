/*
 * Drives the launcher's storage jobs end to end under Robolectric. Each test usually starts from
 * launcher(), triggers an action with MainActivity.runActionFor or a button, reads the intent the
 * activity started through its shadow, then either builds the next activity from that intent or
 * feeds back a result with receiveResult. Files are written under the app's own folders with
 * makePhoto or Files.write. Settings that change behaviour, such as the last folder or the save
 * format, are written to AppDatabase before the activity reads them. The database and its presets
 * and recent photos persist across tests, so assertions allow for earlier entries where needed.
 */
package app.activity;

import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.launcher;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.saveAsDialog;
import static app.activity.EditorSupport.waitFor;
import static app.activity.ToolJobsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.database.AppDatabase;
import util.ResourceUtils;

/**
 * The storage jobs from the launcher: the file browser lists, sorts (kept over a restart) and
 * walks a folder and opens an image in the editor; the system pickers hand one or several photos
 * to the editor; photos opened before are listed as recent and open again; "save as" writes where
 * chosen; the image browser and the preset backup do what their callers expect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageJobsTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the first Button whose text equals the given text exactly, searching the whole view
     * tree. contentEquals compares against the button's CharSequence without converting it. If
     * none matches, it fails the test with the missing text.
     */
    private static View button(View root, String text) {
        List<android.widget.Button> buttons = new ArrayList<>();
        collect(root, android.widget.Button.class, buttons);
        for (android.widget.Button b : buttons) {
            if (text.contentEquals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Checks that the intent targets PhotoViewActivity before starting it, so a wrong target fails
     * here rather than inside the editor setup.
     */
    private static PhotoViewActivity startEditor(Intent next) throws Exception {
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        return EditorSupport.startEditor(next).activity;
    }

    /** The names the file browser shows, in order. */
    private static List<String> listed(FileBrowserActivity browser) throws Exception {
        // Takes the first AdapterView under the browser's window and reads each adapter item's
        // private "file" field. The result is the shown names in adapter order, folders included.
        AdapterView<?> list = find(browser.getWindow().getDecorView(), AdapterView.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) field(list.getAdapter().getItem(i), "file")).getName());
        }
        return names;
    }

    /**
     * Fails with the full listing if the name is absent. The row view is built fresh from the
     * adapter, and the click listener is called directly with the position as both position and
     * id, since no real tap is sent.
     */
    private static void tapItem(FileBrowserActivity browser, String name) throws Exception {
        AdapterView<?> list = find(browser.getWindow().getDecorView(), AdapterView.class);
        int position = listed(browser).indexOf(name);
        assertTrue(name + " in " + listed(browser), position >= 0);
        list.setSelection(position);
        idle();
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemClickListener().onItemClick((AdapterView) list, row, position, position);
    }

    @Test
    public void fileBrowserListsSortsWalksAndOpensAnImage() throws Exception {
        MainActivity main = launcher();
        File top = new File(app().getExternalFilesDir(null), "Pictures");
        // The folder holds b.png, a.jpg, a sub-folder with c.png, and notes.txt. Setting
        // FileBrowser.LastDir makes the browser open here.
        makePhoto(top, "b.png", 20, 10, Color.RED);
        makePhoto(top, "a.jpg", 20, 10, Color.RED);
        makePhoto(new File(top, "sub"), "c.png", 30, 20, Color.RED);
        Files.write(new File(top, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        AppDatabase.getInstance().putString("FileBrowser.LastDir", top.getAbsolutePath());

        // The code starts the browser from the launcher's action 3 (its tile shows below API 29).
        MainActivity.runActionFor(main, 3);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<FileBrowserActivity> controller = Robolectric.buildActivity(FileBrowserActivity.class, start).setup();
        FileBrowserActivity browser = controller.get();
        // listed throws while the list is not ready yet, so the wait treats an exception as "not
        // yet". Three entries are expected, because notes.txt is left out.
        waitFor("listed", () -> { try { return listed(browser).size() == 3; } catch (Exception e) { return false; } });
        // Folders first, then images by name; other files are not shown.
        assertEquals(List.of("sub", "a.jpg", "b.png"), listed(browser));

        // Sort by name, descending, through the sort dialog.
        ((View) field(browser, "sortButton")).performClick();
        idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<RadioButton> radios = new ArrayList<>();
        collect(dialog, RadioButton.class, radios);
        for (RadioButton r : radios) {
            // Picks the radio button tagged "name:desc"; the others are left as they are.
            if ("name:desc".equals(r.getTag())) r.performClick();
        }
        clickableWithText(dialog, ResourceUtils.getString(browser, 53)).performClick();
        // Descending by name puts b.png right after the folder at index 1.
        waitFor("sorted", () -> { try { return listed(browser).get(1).equals("b.png"); } catch (Exception e) { return false; } });

        // The order is kept in the app's database and read back after a restart.
        controller.recreate();
        FileBrowserActivity again = controller.get();
        waitFor("listed again", () -> { try { return listed(again).equals(List.of("sub", "b.png", "a.jpg")); } catch (Exception e) { return false; } });

        // Into the sub-folder and back up.
        tapItem(again, "sub");
        waitFor("sub-folder", () -> { try { return listed(again).equals(List.of("c.png")); } catch (Exception e) { return false; } });
        ((View) field(again, "parentButton")).performClick();
        waitFor("back", () -> { try { return listed(again).size() == 3; } catch (Exception e) { return false; } });

        // An image opens in the editor.
        tapItem(again, "a.jpg");
        idle();
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(top, "a.jpg")), open.getData());
        PhotoViewActivity editor = startEditor(open);
        assertEquals(20, find(editor.getWindow().getDecorView(), TabbedContentLayout.class).getPhotoView().getBitmapWidth());
    }

    @Test
    public void systemPickerHandsOneOrSeveralPhotosToTheEditor() throws Exception {
        MainActivity main = launcher();
        Uri one = makePhoto("one.png", 40, 30, Color.RED);
        Uri two = makePhoto("two.png", 50, 30, Color.RED);

        // Open: the system chooser, started for a result.
        MainActivity.runActionFor(main, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);

        // One photo picked.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(one));
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(one, open.getData());
        startEditor(open);

        // Several photos picked: the editor gets them all.
        MainActivity.runActionFor(main, 0);
        request = shadowOf(main).getNextStartedActivityForResult();
        // Both URIs are in the clip data, and the first is also set as the data. The launcher must
        // read the clip, because the check expects the OPEN_MULTIPLE action with both URIs in
        // EXTRA_STREAM, in clip order.
        ClipData clip = ClipData.newRawUri(null, one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent().setData(one);
        picked.setClipData(clip);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
        idle();
        Intent many = shadowOf(main).getNextStartedActivity();
        assertEquals("PhotoViewActivity.OPEN_MULTIPLE", many.getAction());
        ArrayList<Uri> uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(one, two), uris);
    }

    @Test
    public void imageBrowserReturnsThePickToItsCaller() throws Exception {
        MainActivity main = launcher();
        ImagePicker.launchImageBrowserWithConfig(main, 1000, true, "Main");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageBrowserActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code recorded is 1003, not the 1000 passed in.
        assertEquals(1003, request.requestCode);
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, request.intent).setup().get();
        idle();
        // The browser must still be running after setup rather than finishing on start.
        assertTrue(!browser.isFinishing());

        // What it hands back (the data of the result) opens in the editor.
        Uri uri = makePhoto("browsed.png", 40, 30, Color.RED);
        // The pick is handed back to the launcher, which starts the editor on the returned URI.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(uri, shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void backupWritesThePresetsAndReadsThemBack() throws Exception {
        AppDatabase db = AppDatabase.getInstance();
        AppDatabase.PresetRecord preset = new AppDatabase.PresetRecord();
        preset.name = "Mine";
        preset.putInt("b", 3);
        // One preset in Test.Category with the int b set to 3, the value checked after the round
        // trip.
        assertTrue(db.insertPreset("Test.Category", preset));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new app.dialog.BackupPickerView(caller);
        Intent start = new Intent(caller, BackupActivity.class);
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, start).setup();
        BackupActivity backup = controller.get();
        View root = backup.getWindow().getDecorView();

        File file = new File(app().getFilesDir(), "presets.json");
        // Export asks for a document to create; answering with a file URI makes the backup write
        // the presets there. The JSON must contain the preset's name.
        button(root, ResourceUtils.getString(backup, 714)).performClick();
        ShadowActivity.IntentForResult export = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        shadowOf(backup).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("exported", () -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Mine"));

        // Read back into an empty table.
        db.deletePreset(((AppDatabase.PresetRecord) db.getPresets("Test.Category").get(0)).id);
        button(root, ResourceUtils.getString(backup, 59)).performClick();
        ShadowActivity.IntentForResult open = shadowOf(backup).getNextStartedActivityForResult();
        shadowOf(backup).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("imported", () -> db.getPresets("Test.Category").size() == 1);
        assertEquals(3, db.getPresets("Test.Category").get(0).getInt("b", 0));
    }

    @Test
    public void photosOpenedBeforeAreListedAndOpenAgain() throws Exception {
        MainActivity main = launcher();
        Uri uri = makePhoto("recent.png", 40, 30, Color.RED);
        // Opening the photo through the launcher is what records it as recent.
        MainActivity.openPhotoFor(main, uri, false, false);
        startEditor(shadowOf(main).getNextStartedActivity());

        MainActivity.runActionFor(main, 6);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(RecentPhotosActivity.class.getName(), start.getComponent().getClassName());
        RecentPhotosActivity recent = Robolectric.buildActivity(RecentPhotosActivity.class, start).setup().get();
        RecyclerView list = (RecyclerView) field(recent, "recyclerView");
        // Newest first; the app's database outlives one test, so earlier photos may follow.
        waitFor("listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1);
        // A RecyclerView creates no child views until it is measured and laid out; after this,
        // child 0 is the newest entry, the photo just opened.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        idle();
        Intent open = shadowOf(recent).getNextStartedActivity();
        assertEquals(uri, open.getData());
        startEditor(open);
    }

    @Test
    public void saveAsWritesWhereChosenRefusesAnEmptyNameAndKeepsATakenOne() throws Exception {
        MainActivity main = launcher();
        Uri uri = makePhoto("tosave.png", 40, 30, Color.RED);
        MainActivity.openPhotoFor(main, uri, false, false);
        PhotoViewActivity editor = startEditor(shadowOf(main).getNextStartedActivity());
        // The format is set to PNG, so the saved names end in ".png".
        AppDatabase.getInstance().putString("Home.Save.Format", "PNG");
        File dir = new File(app().getFilesDir(), "chosen");

        // An empty name keeps the dialog open and writes nothing.
        View dialog = saveAsDialog(editor.getWindow().getDecorView());
        List<android.widget.EditText> fields = new ArrayList<>();
        collect(dialog, android.widget.EditText.class, fields);
        // The first text field takes the folder and the second the file name.
        fields.get(0).setText(dir.getAbsolutePath());
        // A name of only spaces counts as empty: the dialog stays showing and the folder is either
        // missing or empty.
        fields.get(1).setText("  ");
        clickableWithText(dialog, "save").performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!dir.exists() || dir.list().length == 0);

        // A name writes the photo into the chosen folder.
        fields.get(1).setText("kept");
        clickableWithText(dialog, "save").performClick();
        File kept = new File(dir, "kept.png");
        // The write happens off the click, so the test waits for a non-empty file. Its length is
        // kept to show later that the file is not overwritten.
        waitFor("saved", () -> kept.isFile() && kept.length() > 0);
        long length = kept.length();

        // The same name again: the file there is kept and the new one gets " (1)".
        dialog = saveAsDialog(editor.getWindow().getDecorView());
        fields.clear();
        collect(dialog, android.widget.EditText.class, fields);
        // The dialog reopens with the last chosen folder filled in.
        assertEquals(dir.getAbsolutePath(), fields.get(0).getText().toString());
        fields.get(1).setText("kept");
        clickableWithText(dialog, "save").performClick();
        // Saving under a name already taken writes "kept (1).png" and leaves kept.png at its
        // earlier length.
        File second = new File(dir, "kept (1).png");
        waitFor("saved again", () -> second.isFile() && second.length() > 0);
        assertEquals(length, kept.length());
    }
}
