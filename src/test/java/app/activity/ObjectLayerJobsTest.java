/*
 * Runs the object tool through its buttons and dialogs under Robolectric with native graphics, and
 * holds helpers that other tests share. button finds an ImageButton by the drawable resource it
 * was made from. loadLayersFile opens the layer menu and answers the system picker with a file.
 * saveLayersFile writes the canvas's objects straight to a file. Saving, deleting the objects and
 * loading back shows what a file carries. The font tests import a zip through FontActivity and
 * watch its progress dialog, and the last test checks that a text box widens when only its style
 * changes.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static app.activity.ObjectToolJobsTest.count;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import res.DrawableIds;
import shape.BackgroundFill;
import shape.FontInfo;
import shape.GraphicBitmapObject;
import shape.GraphicShapeFactory;
import shape.ShapeObject;
import shape.TextGraphicObject;
import util.ResourceUtils;

/**
 * The object tool's images and layers: an image picked for a new image object, layers loaded
 * from a layers file, the images a layers file carries, the fonts of a zip archive imported for
 * the text tool, and a text object refitted after a change of its style only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectLayerJobsTest {

    /** The visible image button under root that shows the drawable. */
    public static ImageButton button(View root, int drawableId) {
        // Matches the resource id the shadow recorded for the drawable, skipping buttons with no
        // drawable. The first match in tree order wins, and null comes back when none matches,
        // which loadLayersFile uses to test for the more button.
        ArrayList<ImageButton> list = new ArrayList<>();
        collect(root, ImageButton.class, list);
        for (ImageButton b : list) {
            if (b.getDrawable() != null && shadowOf(b.getDrawable()).getCreatedFromResId() == drawableId) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void imagePickedThroughThePhotoPickerBecomesTheObject() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("base.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        Uri picked = makePhoto("picked.png", 60, 40, Color.MAGENTA);

        // add, then image: the image dialog
        button(e.root(), DrawableIds.ic_add).performClick();
        idle();
        // The add button opens a popup window rather than a dialog, so its content comes from the
        // latest popup the shadow application tracks.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        button(popup, DrawableIds.ic_add_image).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View photoPicker = button(dialog.getWindow().getDecorView(), DrawableIds.ic_gallery);
        assertNotNull("photo picker button", photoPicker);
        photoPicker.performClick();
        // Robolectric records the picker request instead of starting it, and answering it with
        // RESULT_OK and the photo's URI delivers the pick.
        ShadowActivity.IntentForResult request = shadowOf(e.activity).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(e.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        View ok = clickableWithText(dialog.getWindow().getDecorView(), "common apply");
        // The apply click sits inside the polled condition, so it is pressed again on each poll
        // until the canvas holds exactly one object.
        waitFor("the picked image added", () -> {
            ok.performClick();
            return canvas.getObjectManager().getObjectCount() == 1;
        });
        assertTrue(((GraphicBitmapObject) canvas.getObjectManager().getObjects().get(0)).hasBitmap());
    }

    /** The layer panel's menu, "object layer load" and the file picked in the system picker. */
    static void loadLayersFile(EditorSupport.Editor e, File file) throws Exception {
        // When no more button is found, the layers button is pressed first to show it; a later
        // call that finds it does not press layers again.
        if (button(e.root(), DrawableIds.ic_more) == null) {
            button(e.root(), DrawableIds.ic_layers).performClick();
            idle();
        }
        button(e.root(), DrawableIds.ic_more).performClick();
        idle();
        clickableWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "object layer load").performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(e.activity).getNextStartedActivityForResult();
        assertNotNull("the system picker", request);
        shadowOf(e.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The load counts as done once the latest dialog is showing with a load-ok button; the
        // helper returns with that dialog still open.
        waitFor("loaded", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d.isShowing() && clickableWithText(d.getWindow().getDecorView(), "object layer load ok") != null;
        });
    }

    /** The canvas's objects written as a layers file, as "object layer save all" writes it. */
    static File saveLayersFile(EditorSupport.Editor e, ToolCanvasView canvas, String name, ArrayList<String> errors) throws Exception {
        File file = new File(e.activity.getFilesDir(), name);
        // Writes to the app's files folder without the UI or a picked document; try-with-resources
        // closes the stream even if saveLayers throws, and save errors go into the caller's list.
        try (FileOutputStream out = new FileOutputStream(file)) {
            canvas.saveLayers(e.activity, false, out, 0, errors);
        }
        return file;
    }

    @Test
    public void layersLoadedFromALayersFileReachTheCanvas() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("layers.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        ShapeObject shape = GraphicShapeFactory.getInstance(e.activity).createShape(e.activity, "Rectangle", null, true);
        shape.setFilled(true);
        shape.setFillGradient(new BackgroundFill(Color.RED, Color.RED));
        canvas.addObject(shape);
        TextGraphicObject text = new TextGraphicObject(e.activity);
        text.setTextContent("HELLO", null, -1, false);
        text.setFont(FontInfo.findByKey("System.Serif"));
        text.setTextSize(60);
        text.setFillColor(new BackgroundFill(Color.BLUE, Color.BLUE));
        canvas.addObject(text);
        idle();
        File file = saveLayersFile(e, canvas, "red.ppl", new ArrayList<>());
        // Both objects are deleted, so the count after loading comes from the file alone.
        canvas.getObjectManager().selectOnly(shape, true);
        canvas.deleteSelected();
        canvas.getObjectManager().selectOnly(text, true);
        canvas.deleteSelected();
        assertEquals(0, canvas.getObjectManager().getObjectCount());

        loadLayersFile(e, file);
        assertEquals(2, canvas.getObjectManager().getObjectCount());
        // The text is expected second, after the rectangle, the order in which they were added.
        TextGraphicObject loaded = (TextGraphicObject) canvas.getObjectManager().getObjects().get(1);
        assertEquals("HELLO", loaded.getText());
        assertEquals("System.Serif", loaded.getFont().getKey());
        assertEquals(60, loaded.getTextSize(), 0);
        e.apply();
        // Pixel counts on the applied photo show the loaded rectangle and text were drawn into it,
        // not only held on the canvas.
        assertTrue("the loaded object is drawn", count(e.photo.getBitmap(), Color.RED) > 100);
        assertTrue("the loaded text is drawn", count(e.photo.getBitmap(), Color.BLUE) > 10);
    }

    @Test
    public void aLayersFileCarriesItsImagesAfterTheSourcesAreGone() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("carry.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        Uri source = makePhoto("source.png", 60, 40, Color.MAGENTA);
        GraphicBitmapObject image = new GraphicBitmapObject(e.activity);
        image.setImageUri(source, 0);
        image.onDragEnd();
        canvas.addObject(image);
        idle();
        ArrayList<String> errors = new ArrayList<>();
        File file = saveLayersFile(e, canvas, "image.ppl", errors);
        // The errors list may hold null entries, and only non-null ones count as errors.
        assertTrue("no errors: " + errors, errors.stream().allMatch(x -> x == null));
        canvas.getObjectManager().selectOnly(image, true);
        canvas.deleteSelected();
        // Deleting the source file shows the load takes the pixels from the layers file itself.
        assertTrue(new File(source.getPath()).delete());

        loadLayersFile(e, file);
        assertEquals(1, canvas.getObjectManager().getObjectCount());
        assertTrue("the image has its pixels", ((GraphicBitmapObject) canvas.getObjectManager().getObjects().get(0)).hasBitmap());
        e.apply();
        assertTrue("the image is drawn", count(e.photo.getBitmap(), Color.MAGENTA) > 100);
    }

    @Test
    public void fontsOfAZipArchiveAreImported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FontInfo.clearFontDirCache(); // a font folder found by an earlier test's app is gone
        // The font comes from an absolute path on the machine running the tests, so that file must
        // exist there.
        File source = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf");
        File zip = new File(context.getFilesDir(), "fonts.zip");
        // The zip holds one font under a new name, which must later appear in the font directory.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ZipFontA.ttf"));
            Files.copy(source.toPath(), out);
            out.closeEntry();
        }
        // the font manager's import button starts the font import
        Intent start = new Intent(context, FontActivity.class).setAction(FontActivity.ACTION_IMPORT).putExtra("dir", "");
        FontActivity activity = Robolectric.buildActivity(FontActivity.class, start).setup().get();
        // FontActivity asks the system picker for the archive on start, and the test answers with
        // the zip.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the system picker", request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        idle();
        // the archive's import, with its progress dialog, closed once done
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the import's progress dialog", dialog);
        File font = new File(FontInfo.getFontDirectory(context), "ZipFontA.ttf");
        // Equal lengths show the whole font was copied; the poll ends only then.
        waitFor("imported", () -> font.length() == source.length());
        idle();
        // The same progress dialog is closed once the import ends, then the font list is reloaded.
        clickableWithText(dialog.getWindow().getDecorView(), ResourceUtils.getString(context, 48)).performClick();
        idle();
        FontManager.reloadFontsFor(context);
        // The imported font is matched by a substring of its display name.
        assertTrue("the font is offered", FontManager.getCustomFonts().stream().anyMatch(f -> f.getDisplayName().contains("ZipFontA")));
    }

    @Test
    public void fontImportCanBeCancelledWhileItRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The font-folder cache is cleared here too, for the same reason as in the test above.
        FontInfo.clearFontDirCache();
        File zip = new File(context.getFilesDir(), "fonts.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ZipFontB.ttf"));
            Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-ExtraLight.ttf").toPath(), out);
            out.closeEntry();
        }
        Intent start = new Intent(context, FontActivity.class).setAction(FontActivity.ACTION_IMPORT).putExtra("dir", "");
        FontActivity activity = Robolectric.buildActivity(FontActivity.class, start).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Until the import ends, its dialog offers cancel and not close.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the import's progress dialog", dialog);
        // No idle runs between the result and these checks, so the import is expected to still be
        // running: cancel enabled, close disabled.
        assertTrue("cancel", clickableWithText(dialog.getWindow().getDecorView(), ResourceUtils.getString(context, 51)).isEnabled());
        assertTrue("close", !clickableWithText(dialog.getWindow().getDecorView(), ResourceUtils.getString(context, 48)).isEnabled());
        // Close turning enabled marks the end of the import.
        waitFor("closable", () -> clickableWithText(dialog.getWindow().getDecorView(), ResourceUtils.getString(context, 48)).isEnabled());
    }

    @Test
    public void textRefitsItsBoxWhenOnlyItsStyleChanges() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("refit.png", 400, 300, Color.WHITE));
        ToolCanvasView canvas = e.openTab("Object");
        TextGraphicObject text = new TextGraphicObject(e.activity);
        text.setTextContent("HELLO WORLD", null, -1, false);
        text.setFont(FontInfo.findByKey("System.Serif"));
        text.setTextSize(60);
        canvas.addObject(text);
        idle();
        // The width before the change is the baseline; the refit must widen the box by more than
        // one unit.
        float before = text.getBounds(new RectF()).width();

        // edit, bold, apply
        canvas.getObjectManager().selectOnly(text, true);
        // The edit button acts on the selected object, so the text is selected first.
        button(e.root(), DrawableIds.ic_edit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first toggle sets bold, as the style value of 1 asserted after apply shows.
        button(dialog.getWindow().getDecorView(), DrawableIds.ic_toggle_first).performClick();
        clickableWithText(dialog.getWindow().getDecorView(), "common apply").performClick();
        idle();
        assertEquals(1, text.getFontStyle());
        assertTrue("the box is refitted to the bold text: " + before + " -> " + text.getBounds(new RectF()).width(),
                text.getBounds(new RectF()).width() > before + 1);
    }
}
