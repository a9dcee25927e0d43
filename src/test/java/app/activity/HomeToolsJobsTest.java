/*
 * Robolectric tests that start at the launcher's MainActivity and follow its tiles, the Tools
 * screen and Batch to the jobs they run. Tiles are found by an integer tag; the Intent a click
 * starts is read from the shadow activity, and the target activity is built from it, so each
 * screen is reached the way a user would reach it. Image lists are filled by answering the add
 * button's activity-for-result request with a ClipData of files. Persistent settings are written
 * to AppDatabase before the actions that read them.
 */
package app.activity;

import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.dialogRoot;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.launcher;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.database.AppDatabase;
import util.ResourceUtils;

/**
 * Jobs of the home screen, the tools and Batch, from the launcher: the feedback/share tile, a
 * photo sent by another app, the error of a folder that can't be written, the zip button, batch
 * rename and setting the wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeToolsJobsTest {

    /**
     * The application context, used for resource strings, external file folders and the package
     * manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves a string resource by id, so buttons can be found by the label they show.
     */
    private String text(int id) {
        return ResourceUtils.getString(context, id);
    }

    /** The home tile of that action (its tag) on show, or null. */
    private static ActionTile tile(Activity activity, int action) {
        List<ActionTile> tiles = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ActionTile.class, tiles);
        for (ActionTile t : tiles) {
            // The tag is compared by value through Integer.equals; a tile with no tag, or with a
            // non-Integer tag, never matches.
            if (Integer.valueOf(action).equals(t.getTag())) {
                return t;
            }
        }
        return null;
    }

    /** The screen a home tile starts. */
    private static <T extends Activity> T open(Activity from, Class<T> type, View tile) {
        tile.performClick();
        idle();
        // This pops the Intent the click started; if the click started nothing, next is null and
        // the component check throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The target is built from that Intent, so whatever the tile put on it reaches the new
        // screen.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** A tool of the Tools screen (its tile's index), opened from the launcher. */
    private <T extends Activity> T tool(Class<T> type, int index) {
        MainActivity main = launcher();
        // Home tile 7 must start ToolActivity, which open() checks before the tool's own tile is
        // clicked.
        ToolActivity tools = open(main, ToolActivity.class, tile(main, 7));
        return open(tools, type, tile(tools, index));
    }

    /** Images picked with the list's add button, in the system picker. */
    private static void pick(MediaPickerActivity activity, File... files) throws Exception {
        ((ViewGroup) activity.getContentView()).getChildAt(0).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The first file seeds the ClipData and the rest are appended, so files needs at least one
        // element or files[0] throws.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The result is delivered against the very intent that was started, so it arrives under
        // the request code the activity used.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        // The images load asynchronously, so the test waits until the list holds one item per
        // picked file.
        waitFor("images listed", () -> activity.getItemCount() == files.length);
    }

    private File image(String dir, String name) throws Exception {
        // Each image is a red 40×30 photo in a named subfolder of the external files folder, which
        // keeps each test's files apart.
        return makePhoto(new File(context.getExternalFilesDir(null), dir), name, 40, 30, Color.RED);
    }

    // -------------------------------------------------------------------------------------------

    @Test
    public void feedbackAndShareTileCrossFadeAndEachDoesItsAction() throws Exception {
        MainActivity main = launcher();
        ActionTile feedback = tile(main, 8);
        assertNotNull("feedback tile", feedback);
        // Both stand in one home tile; the share tile waits hidden.
        assertEquals(View.INVISIBLE, ((View) feedback.getParent()).findViewWithTag(9).getVisibility());
        feedback.performClick();
        idle();
        assertNotNull("feedback opened", shadowOf(main).getNextStartedActivity());

        // The cross-fade every few seconds shows the share tile in its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.INVISIBLE, feedback.getVisibility());
        ActionTile share = tile(main, 9);
        assertNotNull("share tile", share);
        share.performClick();
        idle();
        Intent shared = shadowOf(main).getNextStartedActivity();
        // Sharing goes through a chooser Intent rather than straight to one target.
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
    }

    @Test
    public void photoSentByAnotherAppOpensInTheEditor() throws Exception {
        // The image permission is granted on the shadow application before any editor starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        Uri photo = makePhoto("sent.png", 40, 30, Color.RED);
        // Exactly one activity must answer both VIEW and SEND_MULTIPLE for image/png, as resolved
        // from the manifest the package manager reads.
        for (String action : Arrays.asList(Intent.ACTION_VIEW, Intent.ACTION_SEND_MULTIPLE)) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(
                    new Intent(action).setType("image/png"), 0);
            assertEquals(action, 1, found.size());
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(1, found.size());
        // The SEND handler must be exported, because it is started from outside the app.
        assertTrue(found.get(0).activityInfo.exported);
        // The Intent is made explicit with the resolved class, so buildActivity starts exactly
        // that activity with the stream extra attached.
        send.setClassName(context, found.get(0).activityInfo.name);
        EditorSupport.Editor editor = new EditorSupport.Editor(
                Robolectric.buildActivity(PhotoViewActivity.class, send).setup().get());
        // The test passes once the photo is loaded; waitFor fails if it never is.
        waitFor("photo loaded", () -> editor.photo.isLoaded());
    }

    @Test
    public void folderThatCannotBeWrittenShowsItsErrorDialog() throws Exception {
        // The output folder chosen before is one the app may not write to.
        AppDatabase.getInstance().putString("Tool.PuzzleCrop.Directory",
                "content://com.android.providers.downloads.documents/tree/downloads");
        // Tile 0 of the Tools screen must start ToolCropPuzzleActivity.
        ToolCropPuzzleActivity puzzle = tool(ToolCropPuzzleActivity.class, 0);
        ToolCropPuzzleActivity.getCropView(puzzle).loadImageAsync(makePhoto("puzzle.png", 60, 60, Color.RED));
        ViewGroup buttons = (ViewGroup) puzzle.getContentView();
        // The apply button is the last child of the content view and stays disabled until the
        // image has loaded.
        View apply = buttons.getChildAt(buttons.getChildCount() - 1);
        waitFor("image loaded", () -> apply.isEnabled());
        apply.performClick();
        idle();
        // The options dialog is confirmed with the button labelled by resource 382, which starts
        // the write to the stored folder.
        clickableWithText(dialogRoot(), text(382)).performClick();
        idle();
        // The error, with the button that picks another folder.
        assertNotNull(clickableWithText(dialogRoot(), text(406)));
        // Both labels must be present in the dialog shown after the failed write.
        assertNotNull(clickableWithText(dialogRoot(), text(396)));
    }

    @Test
    public void zipButtonEnablesOnceImagesAreListed() throws Exception {
        ToolZipActivity zip = tool(ToolZipActivity.class, 1);
        ViewGroup buttons = (ViewGroup) zip.getContentView();
        View start = buttons.getChildAt(buttons.getChildCount() - 1);
        // Start is disabled while no image is listed.
        assertTrue(!start.isEnabled());
        // Two images go through the picker, and start becomes enabled once both are listed.
        pick(zip, image("zip", "z1.png"), image("zip", "z2.png"));
        assertTrue(start.isEnabled());
        start.performClick();
        idle();
        // The zip's options, to start it.
        assertNotNull(clickableWithText(dialogRoot(), text(382)));
    }

    @Test
    public void batchRenameRenamesEveryImageByItsPattern() throws Exception {
        MainActivity main = launcher();
        // Home tile 5 must start BatchActivity.
        BatchActivity batch = open(main, BatchActivity.class, tile(main, 5));
        File first = image("rename", "r1.png");
        File second = image("rename", "r2.png");
        pick(batch, first, second);
        ViewGroup buttons = (ViewGroup) batch.getContentView();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        idle();
        // The rename is down the list of operations.
        androidx.recyclerview.widget.RecyclerView tasks = EditorSupport.find(dialogRoot(), androidx.recyclerview.widget.RecyclerView.class);
        // Scrolling to the last item makes the RecyclerView bind it, so its label can be found and
        // clicked.
        tasks.scrollToPosition(tasks.getAdapter().getItemCount() - 1);
        idle();
        clickableWithText(dialogRoot(), text(255)).performClick();
        idle();
        ((EditText) dialogRoot().findViewById(res.ViewIds.fileName)).setText("{#name#}_{#number1#}");
        clickableWithText(dialogRoot(), text(60)).performClick();
        idle();
        // The confirmation.
        clickableWithText(dialogRoot(), text(60)).performClick();
        // The button labelled by resource 48 becomes enabled only when the run has ended.
        waitFor("run ended", () -> clickableWithText(dialogRoot(), text(48)).isEnabled());
        // File.list has no fixed order, so the names are sorted; the exact list also proves the
        // original names are gone.
        String[] names = first.getParentFile().list();
        Arrays.sort(names);
        assertEquals(Arrays.asList("r1_1.png", "r2_2.png"), Arrays.asList(names));
    }

    @Test
    public void savingAsWallpaperSetsThePhoto() throws Exception {
        EditorSupport.Editor editor = EditorSupport.startEditor(makePhoto("wall.png", 40, 30, Color.RED));
        // The wallpaper is offered with the JPEG options.
        AppDatabase.getInstance().putString("Home.Save.Format", "JPEG");
        View save = EditorSupport.withDescription(editor.root(), "save");
        assertNotNull("save button", save);
        save.performClick();
        // The panel opens asynchronously, so the test waits until a dialog exists and shows the
        // button labelled by resource 385.
        waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null
                && clickableWithText(dialogRoot(), text(385)) != null);
        // The same label is clicked twice: once in the panel, and once in the confirmation that
        // follows.
        clickableWithText(dialogRoot(), text(385)).performClick();
        idle();
        // The confirmation.
        clickableWithText(dialogRoot(), text(385)).performClick();
        WallpaperManager wallpaper = WallpaperManager.getInstance(context);
        waitFor("wallpaper set", () -> wallpaper.getBitmap() != null);
        // The photo, as JPEG.
        assertEquals(40, wallpaper.getBitmap().getWidth());
        assertEquals(30, wallpaper.getBitmap().getHeight());
        // A red channel above 240 leaves room for JPEG loss in the saved colour.
        assertTrue(Color.red(wallpaper.getBitmap().getPixel(5, 5)) > 240);
    }
}
