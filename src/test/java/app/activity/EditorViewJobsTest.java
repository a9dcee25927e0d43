/*
 * Robolectric tests that start the editor on a generated photo through the EditorSupport helpers,
 * drive its views with clicks, typed text and synthetic touch events, and then check the state of
 * the photo view, the tool canvas and the dialogs. Each action is followed by idle(), so queued
 * main-looper work, such as a dialog being shown, runs before the assertions read the result.
 * Dialogs are reached only through shownDialog(), which hands back Robolectric's latest dialog
 * only while it is still showing. Tests that change persistent settings, such as brush colours or
 * the max resolution ratio, write them back because the settings store is shared across tests.
 */
package app.activity;

import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static app.activity.EditorSupport.withDescription;
import static app.activity.EditorSupport.writePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.database.AppDatabase;
import app.dialog.AppSettings;
import lib.widget.TintImageView;
import util.ResourceUtils;

/**
 * The editor's view jobs from the launcher: the zoom readout, values typed in the Color tool, the
 * resize tab's custom size dialog, the drawing picker's eyedropper and the max resolution setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewJobsTest {

    /**
     * Returns null both when no dialog was ever created and when the latest one has been
     * dismissed, so a caller that dereferences it fails at once rather than working on a closed
     * dialog.
     */
    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void zoomReadoutShowsTheScaleThePhotoIsDrawnAt() throws Exception {
        // The expected readout is the photo's scale as a rounded percentage: a scale of 0.625
        // gives Math.round(62.5) = 63, so "63%".
        EditorSupport.Editor e = startEditor(makePhoto("zoom.png", 400, 300, Color.GRAY));
        e.selectTab("Crop");
        String expected = Math.round(e.photo.getScale() * 100) + "%";
        List<TextView> texts = new ArrayList<>();
        // Only TextViews inside the CanvasZoomView are gathered, so a matching percentage
        // elsewhere in the layout cannot satisfy the check.
        collect(find(e.root(), CanvasZoomView.class), TextView.class, texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) {
            shown.add(t.getText().toString());
        }
        // Membership rather than position is checked, so the readout may be any of the zoom view's
        // text children; on failure the message lists every text shown.
        assertTrue(expected + " in " + shown, shown.contains(expected));
    }

    @Test
    public void valueTypedInTheColourToolEnablesApply() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("color.png", 80, 60, Color.GRAY));
        e.selectTab("Color");
        // The button is found by the text of string resource 482, so the lookup follows the
        // resources; its click is expected to open the dialog read next.
        clickableWithText(e.root(), ResourceUtils.getString(e.activity, 482)).performClick();
        idle();
        Dialog dialog = shownDialog();
        // The EditText that find returns gets the value 60, and the dialog's button labelled by
        // resource 53 then confirms it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("60");
        clickableWithText(dialog.getWindow().getDecorView(), ResourceUtils.getString(e.activity, 53)).performClick();
        idle();
        // Passes only if a view described as "common apply" is present in the editor after the
        // typed value was confirmed.
        assertNotNull("apply enabled", withDescription(e.root(), "common apply"));
    }

    @Test
    public void customSizeDialogOpensAgainListingTheSizeUsed() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("resize.png", 400, 300, Color.GRAY));
        e.selectTab("Resize");
        // Every ImageButton is scanned, and the first one that leads its parent's children and
        // does not sit in the zoom view is kept.
        View manual = null;
        List<ImageButton> buttons = new ArrayList<>();
        collect(e.root(), ImageButton.class, buttons);
        for (ImageButton b : buttons) {
            // The custom size button leads the panel's row (the title bar's buttons come first).
            if (manual == null && !(b.getParent() instanceof CanvasZoomView) && ((ViewGroup) b.getParent()).indexOfChild(b) == 0) {
                manual = b;
            }
        }
        assertNotNull("custom size button", manual);
        manual.performClick();
        idle();
        Dialog first = shownDialog();
        List<EditText> fields = new ArrayList<>();
        collect(first.getWindow().getDecorView(), EditText.class, fields);
        // Fields are taken in tree order, width first and height second; 200 × 150 keeps the 4:3
        // ratio of the 400 × 300 photo.
        fields.get(0).setText("200");
        fields.get(1).setText("150");
        clickableWithText(first.getWindow().getDecorView(), ResourceUtils.getString(e.activity, 53)).performClick();
        idle();
        // Only the width is read back here; the height shows up in the label the second dialog
        // lists.
        assertEquals(200, e.photo.getResizeWidth());

        // The same button view is clicked again, so it must still be attached and clickable after
        // the first resize.
        manual.performClick();
        idle();
        Dialog second = shownDialog();
        assertNotNull("dialog shown again", second);
        // The used size must appear as a clickable entry with exactly this label, including the
        // multiplication sign.
        assertNotNull("the size used", clickableWithText(second.getWindow().getDecorView(), "200 × 150"));
    }

    @Test
    public void eyedropperPicksThePhotosColourForTheBrush() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("pick.png", 80, 60, Color.BLUE));
        ToolCanvasView canvas = e.openTab("Drawing");
        // Touch coordinates are derived from the canvas size, so they are computed only once the
        // canvas has been laid out.
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        // From here the canvas is in eyedropper mode, so the next touch is expected to pick a
        // colour rather than draw.
        Dialog picker = openEyedropper(e);
        long t = SystemClock.uptimeMillis();
        float x = canvas.getWidth() / 2f;
        float y = canvas.getHeight() / 2f;
        // A down and an up at the same point with no move in between: a tap at the canvas centre
        // on a photo that is blue everywhere.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals("no stroke", 0, canvas.getDrawingUndoCount());
        // After the pick the picker dialog is back, and its button labelled by resource 48 accepts
        // the picked colour.
        assertTrue("picker back", picker.isShowing());
        clickableWithText(picker.getWindow().getDecorView(), ResourceUtils.getString(e.activity, 48)).performClick();
        idle();
        // The settings store outlives the test; later tests start with the white brush.
        AppDatabase.getInstance().putInt("Drawing.BrushColor", Color.WHITE);
        assertEquals(Color.BLUE, canvas.getDrawingColor());
        // The next touch draws again.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, x / 2, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Exactly one undo step shows that the eyedropper mode ended after a single pick and that
        // drawing resumed.
        assertEquals("a stroke", 1, canvas.getDrawingUndoCount());
    }

    @Test
    public void pixelToolEyedropperPicksTheTappedPixelThenPaintsAgain() throws Exception {
        // White, with a red block in the middle.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // drawRect excludes the right and bottom edges, so the block covers x 31..33 and y 23..25,
        // a 3×3 square around the bitmap centre (32, 24) of the 64×48 image.
        c.drawRect(31, 23, 34, 26, red);
        // The bitmap is written to the app's files folder, and the editor opens it through a file
        // URI.
        EditorSupport.Editor e = startEditor(Uri.fromFile(writePhoto(RuntimeEnvironment.getApplication().getFilesDir(), "dropper.png", b)));
        ToolCanvasView canvas = e.openTab("Pixel");
        waitFor("laid out", () -> canvas.getWidth() > 0 && canvas.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // A tap in the middle picks the area around the red block.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, canvas.getHeight() / 2f, 0));
        idle();
        // The tap must leave the tool in pixel mode 1, in which the magnified grid used below is
        // shown.
        assertEquals(1, canvas.getPixelMode());
        Dialog picker = openEyedropper(e);
        // The middle cell of the magnified area shows the centre pixel, inside the red block.
        int s = canvas.getPixelScale();
        // x is the centre of the grid's middle cell. For a short side of 480 and s = 20: 480 / 20
        // = 24 cells, 24 / 2 = 12, and 12 × 20 + 10 = 250. Integer division keeps the point inside
        // a whole cell even when the side is not a multiple of s.
        float x = (Math.min(canvas.getWidth(), canvas.getHeight()) / s / 2) * s + s / 2f;
        // The same value is used for both axes, treating the grid as square and anchored at the
        // top left.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, x, x, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, x, 0));
        idle();
        assertTrue("picker back", picker.isShowing());
        clickableWithText(picker.getWindow().getDecorView(), ResourceUtils.getString(e.activity, 48)).performClick();
        idle();
        // The settings store outlives the test; later tests start with the white brush.
        AppDatabase.getInstance().putInt("Pixel.BrushColor", Color.WHITE);
        // Red shows that the middle cell maps to the bitmap's centre pixel inside the block.
        assertEquals(Color.RED, canvas.getPixelColor());
        // The next touch paints again, in the white corner.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, s / 2f, s / 2f, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s / 2f, s / 2f, 0));
        idle();
        // The check is > 0 rather than an exact count, so it holds however many undo steps one
        // painted pixel records.
        assertTrue("a painted pixel", canvas.getPixelUndoCount() > 0);
    }

    @Test
    public void maxResolutionRatioLowersTheViewsResolution() throws Exception {
        // Columns one pixel wide, black and white, shown at 100%.
        Context context = RuntimeEnvironment.getApplication();
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint black = new Paint();
        // The Paint is black by default; x steps by 2, so even columns are black and odd columns
        // stay white, 100 black columns in all.
        for (int x = 0; x < 200; x += 2) {
            c.drawRect(x, 0, x + 1, 100, black);
        }
        File f = writePhoto(context.getFilesDir(), "stripes.png", b);
        // The ratio is set before startEditor so the editor loads the photo under it; the finally
        // block writes 100 back even if startup throws.
        AppSettings.setMaxResolutionRatio(50);
        EditorSupport.Editor e;
        try {
            e = startEditor(Uri.fromFile(f));
        } finally {
            // The settings store outlives the test; later tests keep the full resolution.
            AppSettings.setMaxResolutionRatio(100);
        }
        // e is assigned exactly once, inside the try, so it is effectively final and the lambda
        // may capture it.
        waitFor("laid out", () -> e.photo.getWidth() > 0);
        // The title bar's "100%" choice.
        e.photo.setScale(1f);
        // The photo view is drawn into a bitmap of its own size, so the pixels it shows can be
        // read.
        Bitmap shown = Bitmap.createBitmap(e.photo.getWidth(), e.photo.getHeight(), Bitmap.Config.ARGB_8888);
        e.photo.draw(new Canvas(shown));
        int y = shown.getHeight() / 2;
        int edges = 0;
        // The loop checks 100 neighbour pairs along the middle row around the horizontal centre;
        // an edge is a red-channel jump of more than 200, that is, black next to white.
        for (int x = shown.getWidth() / 2 - 50; x < shown.getWidth() / 2 + 50; x++) {
            if (Math.abs(Color.red(shown.getPixel(x, y)) - Color.red(shown.getPixel(x + 1, y))) > 200) {
                edges++;
            }
        }
        // At full resolution each of the 100 neighbours differs from black to white.
        assertTrue("edges " + edges, edges < 10);
    }

    /** Opens the tab's colour swatch and presses the picker's eyedropper; returns the picker. */
    private static Dialog openEyedropper(EditorSupport.Editor e) {
        View swatch = null;
        List<TintImageView> swatches = new ArrayList<>();
        collect(e.root(), TintImageView.class, swatches);
        // The exact class comparison skips subclasses of TintImageView, and the last match in tree
        // order wins.
        for (TintImageView v : swatches) {
            if (v.getClass() == TintImageView.class) {
                swatch = v;
            }
        }
        // Throws a NullPointerException if the editor shows no view of exactly that class.
        swatch.performClick();
        idle();
        Dialog picker = shownDialog();
        // The row under the picker's header: preview, add, edit and the eyedropper.
        ViewGroup row = (ViewGroup) find(picker.getWindow().getDecorView(), lib.widget.ColorLabelView.class).getParent();
        row.getChildAt(3).performClick();
        idle();
        return picker;
    }
}
