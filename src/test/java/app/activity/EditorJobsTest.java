/*
 * Drives the photo editor end to end under Robolectric with native graphics, so real bitmaps are
 * drawn, encoded and decoded. Each test builds its own PNG in the app's files folder with
 * makePhoto, then opens it either straight through EditorSupport.startEditor or through
 * MainActivity, whose started intent startFrom checks and hands on. One test follows a single
 * photo through a chain of edits. Each apply there adds one undo step, so the later undo, redo and
 * save checks rely on every earlier step. texts only builds readable failure messages.
 */
package app.activity;

import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.launcher;
import static app.activity.EditorSupport.waitFor;
import static app.activity.EditorSupport.withDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.activity.EditorSupport.Editor;
import app.curve.CurveHostView;
import app.database.AppDatabase;

/**
 * The editor's jobs, run from the launcher as a user would: MainActivity opens a photo the test
 * made in PhotoViewActivity; its tabs crop, resize, fit, rotate, flip and straighten it; undo and
 * redo go back and forth; the save panel writes JPEG, PNG and WebP files; several photos open at
 * once and the page buttons move between them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {

    /**
     * Paints the 2 x 2 colour grid at full ARGB depth and stores it as a PNG, returning a file
     * Uri; with 400 x 300 each quadrant is 200 x 150.
     */
    private static Uri makePhoto(String name, int w, int h) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // Four quadrants of distinct colours, so turns and flips can be told apart.
        p.setColor(Color.RED);
        c.drawRect(0, 0, w / 2f, h / 2f, p);
        p.setColor(Color.GREEN);
        c.drawRect(w / 2f, 0, w, h / 2f, p);
        p.setColor(Color.BLUE);
        c.drawRect(0, h / 2f, w / 2f, h, p);
        p.setColor(Color.YELLOW);
        c.drawRect(w / 2f, h / 2f, w, h, p);
        // Files with the same name are overwritten, so each test passes its own name to keep
        // photos apart.
        File f = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** The texts shown under root, for failure messages. */
    private static String texts(View root) {
        // Each text is joined with its content description in brackets, if it has one, so a failed
        // lookup by text or by description lists both.
        List<TextView> list = new ArrayList<>();
        collect(root, TextView.class, list);
        List<String> out = new ArrayList<>();
        for (TextView t : list) {
            out.add(t.getText() + (t.getContentDescription() != null ? "[" + t.getContentDescription() + "]" : ""));
        }
        return out.toString();
    }

    private static Editor startFrom(MainActivity main) throws Exception {
        // MainActivity is not followed by Robolectric into the next activity, so its recorded
        // intent is checked to target PhotoViewActivity and then started by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        return EditorSupport.startEditor(next);
    }

    @Test
    public void opensShowsZoomsAndPans() throws Exception {
        Editor e = EditorSupport.startEditor(makePhoto("open.png", 400, 300));
        assertEquals(400, e.photo.getBitmapWidth());
        assertEquals(300, e.photo.getBitmapHeight());
        assertEquals("Home", e.photo.getToolName());
        e.photo.setScale(2f);
        assertEquals(2f, e.photo.getScale(), 0.001f);
        e.photo.moveTo(0, 0);
        // After the pan, a scale of zero is requested, and the test checks that the scale does not
        // end up at zero or below.
        e.photo.setScale(0);
        assertTrue(e.photo.getScale() > 0);
    }

    @Test
    public void cropRotateResizeUndoRedoAndSave() throws Exception {
        Editor e = EditorSupport.startEditor(makePhoto("edit.png", 400, 300));

        // Crop with a fixed 1:1 ratio: the largest centred square.
        e.selectTab("Crop");
        // The locks are set after the ratio so that the 1:1 ratio is the one the crop keeps; on
        // 400 x 300 the largest centred square is 300 x 300.
        e.photo.setCropRatio(1, 1);
        e.photo.setCropLocks(true, false);
        e.apply();
        assertEquals(300, e.photo.getBitmapWidth());
        assertEquals(300, e.photo.getBitmapHeight());

        // Free crop: a rectangle of a given size.
        e.selectTab("Crop");
        e.photo.setCropLocks(false, false);
        // The ratio lock is released first, or a 200 x 100 size could not hold against the earlier
        // 1:1 ratio.
        e.photo.setCropSize(200, 100);
        e.apply();
        assertEquals(200, e.photo.getBitmapWidth());
        assertEquals(100, e.photo.getBitmapHeight());

        // Rotate by the +90 button: width and height swap.
        e.selectTab("Rotation");
        // The button is found by its label, so renaming "+90" breaks this lookup; 200 x 100 turned
        // a quarter becomes 100 x 200.
        View plus90 = clickableWithText(e.root(), "+90");
        assertNotNull(plus90);
        plus90.performClick();
        e.apply();
        assertEquals(100, e.photo.getBitmapWidth());
        assertEquals(200, e.photo.getBitmapHeight());

        // Flip: the top left corner takes the colour of the top right one.
        int topRight = e.photo.getBitmap().getPixel(99, 0);
        // The pixel read just above is at x 99, the last column of the 100-wide bitmap, so after a
        // horizontal flip it must appear at x 0.
        e.selectTab("Rotation");
        e.photo.setRotationFlipX(true);
        e.apply();
        assertEquals(topRight, e.photo.getBitmap().getPixel(0, 0));

        // Straighten by 5 degrees: the auto crop keeps a smaller rectangle of the same shape.
        e.selectTab("Straighten");
        e.photo.setRotationAngle(5f);
        e.apply();
        // Only upper bounds are checked, because the exact size after a 5 degree auto crop depends
        // on rounding; straightW records it for the undo check.
        assertTrue(e.photo.getBitmapWidth() < 100);
        assertTrue(e.photo.getBitmapHeight() < 200);
        int straightW = e.photo.getBitmapWidth();

        // Resize to 50 x 100 and fit to a 120 x 120 canvas.
        e.selectTab("Resize");
        // Only the width is asserted, and the save check below reads the height back from the
        // photo instead of fixing it.
        e.photo.setResizeSize(50, 100);
        e.apply();
        assertEquals(50, e.photo.getBitmapWidth());
        e.selectTab("Fit");
        // The Fit tab sets the same size fields as Resize, but it places the 50-wide photo on a
        // 120 x 120 canvas.
        e.photo.setResizeSize(120, 120);
        e.apply();
        assertEquals(120, e.photo.getBitmapWidth());
        assertEquals(120, e.photo.getBitmapHeight());

        // Undo twice (fit, resize) and redo once, through the home tab's count buttons.
        assertEquals(7, e.photo.getUndoCount());
        // Seven applies so far: two crops, rotate, flip, straighten, resize and fit. Two undos
        // drop fit and resize, leaving the straightened width.
        e.photo.undo();
        e.photo.undo();
        // The width is passed as a condition to waitFor rather than asserted at once.
        waitFor("undone", () -> e.photo.getBitmapWidth() == straightW);
        e.photo.redo();
        waitFor("redone", () -> e.photo.getBitmapWidth() == 50);
        // One redo brings back the 50-wide resize, so only the fit is left to redo.
        assertEquals(1, e.photo.getRedoCount());

        // Save as JPEG, PNG and WebP through the save panel's "save as".
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
        // Each entry pairs the stored format name with the extension the saved file is expected to
        // get.
        String[][] formats = {{"JPEG", ".jpg"}, {"PNG", ".png"}, {"WEBP", ".webp"}};
        for (String[] format : formats) {
            // The format is written to the database before save is pressed, so the panel picks it
            // up on this pass of the loop.
            AppDatabase.getInstance().putString("Home.Save.Format", format[0]);
            View save = withDescription(e.root(), "save");
            assertNotNull("save button", save);
            save.performClick();
            // A busy dialog may show first while the panel is built.
            waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && clickableWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "save as") != null);
            // The panel is read from the latest dialog only after the wait, so a busy dialog shown
            // earlier is never mistaken for it.
            View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            View saveAs = clickableWithText(panel, "save as");
            assertNotNull("save as in " + texts(panel), saveAs);
            saveAs.performClick();
            idle();
            // The name dialog is expected to be the newest dialog once the looper is idle. Its
            // first field takes the folder and its second takes the base name, with no extension.
            View nameDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            List<EditText> fields = new ArrayList<>();
            collect(nameDialog, EditText.class, fields);
            fields.get(0).setText(dir.getAbsolutePath());
            fields.get(1).setText("photo");
            View ok = clickableWithText(nameDialog, "save");
            assertNotNull("save button of the name dialog", ok);
            ok.performClick();
            // The extension comes from the chosen format, so the JPEG, PNG and WebP passes write
            // three different files to the same folder.
            final File out = new File(dir, "photo" + format[1]);
            waitFor("saved " + format[0], () -> out.isFile() && out.length() > 0);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decoding bounds only reads the width and height without building the pixels.
            opts.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(out)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            // The saved photo has the size of the edited one.
            assertEquals(50, opts.outWidth);
            // The height comes from the photo as it stands after the redo, so it follows whatever
            // height the 50-wide resize produced.
            assertEquals(e.photo.getBitmapHeight(), opts.outHeight);
            byte[] head = new byte[12];
            try (FileInputStream in = new FileInputStream(out)) {
                assertEquals(12, in.read(head));
            }
            if (format[0].equals("JPEG")) {
                // These are file signatures: JPEG starts with FF D8, and PNG starts with 0x89
                // followed by "PNG".
                assertEquals((byte) 0xFF, head[0]);
                assertEquals((byte) 0xD8, head[1]);
            } else if (format[0].equals("PNG")) {
                assertEquals((byte) 0x89, head[0]);
                assertEquals('P', head[1]);
            } else {
                // WebP is a RIFF file, with "RIFF" at byte 0 and "WEBP" at byte 8, so checking the
                // first letter of each is enough to tell it apart.
                assertEquals('R', head[0]);
                assertEquals('W', head[8]);
            }
        }
        // Once the three saves are done, the editor is expected to report no unsaved changes.
        assertFalse(e.photo.hasUnsavedChanges());
    }

    @Test
    public void opensSeveralPhotosAndMovesBetweenThem() throws Exception {
        MainActivity main = launcher();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(makePhoto("a.png", 120, 80));
        uris.add(makePhoto("b.png", 64, 90));
        // The two photos differ in width, 120 and 64, so the width alone shows which page is open.
        MainActivity.openPhotosFor(main, uris, false);
        Editor e = startFrom(main);
        assertEquals(120, e.photo.getBitmapWidth());
        // Moving to the second page uses the clickable whose text is "2/2".
        View next = clickableWithText(e.root(), "2/2");
        assertNotNull("next page", next);
        next.performClick();
        waitFor("second photo", () -> e.photo.getBitmapWidth() == 64);
        // The "1/2" control is waited for again because the page controls change once the second
        // photo is shown.
        waitFor("previous page", () -> clickableWithText(e.root(), "1/2") != null);
        View prev = clickableWithText(e.root(), "1/2");
        prev.performClick();
        waitFor("first photo", () -> e.photo.getBitmapWidth() == 120);
    }
}
