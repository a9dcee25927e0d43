/*
 * Checks the editor's magnifier against the settings. Each test ticks tools in the settings store,
 * opens the editor on a one-colour blue photo and selects a tool. It then sends a touch down and
 * one move to a view, and looks for a LoupeView anywhere under the window. press returns what it
 * finds after the drag, lift sends the up event and requires that nothing remains, and
 * shownWhileDragging chains the two.
 */
package app.activity;

import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.curve.LoupeView;
import app.dialog.AppSettings;
import util.ResourceUtils;

/**
 * The magnifier of the editor's tools ticked in Settings' magnifier dialog, from the launcher:
 * while a finger drags on the photo (the photo view of crop, free crop, the filter tabs, clone and
 * cutout; the drawing surface) it shows the photo under the finger at the set size, and it hides
 * on lift; a tool not ticked shows none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLoupeJobsTest {

    /**
     * Runs after each test even when its assertions fail: the empty list unticks every tool and 80
     * puts the size back to one fixed value.
     */
    @After
    public void untick() {
        // The settings store outlives the test.
        AppSettings.setMagnifierList("");
        AppSettings.setMagnifierSize(80);
    }

    /** Puts a finger on the middle of view and drags it; the magnifier shown then, or null. */
    private static LoupeView press(EditorSupport.Editor e, View view) throws Exception {
        // The touch point is taken from the view's size, so the drag waits for layout; with a zero
        // width the finger would land at 0,0.
        waitFor("laid out", () -> view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // A down at the centre, then a move 30 px right and 20 px down 10 ms later, both with down
        // time t, so the view gets a drag and not just a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, view.getWidth() / 2f + 30, view.getHeight() / 2f + 20, 0));
        // Drains the main looper so that a magnifier added in answer to the move is attached
        // before the search.
        idle();
        return find(e.root(), LoupeView.class);
    }

    /**
     * Ends the drag where the move left the finger and requires the magnifier to be gone once the
     * looper has run.
     */
    private static void lift(EditorSupport.Editor e, View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f + 30, view.getHeight() / 2f + 20, 0));
        idle();
        assertNull("hidden on lift", find(e.root(), LoupeView.class));
    }

    private static void shownWhileDragging(EditorSupport.Editor e, View view) throws Exception {
        assertNotNull("shown while dragging", press(e, view));
        lift(e, view);
    }

    @Test
    public void cropShowsThePhotoUnderTheFingerAtTheSetSize() throws Exception {
        AppSettings.setMagnifierList("Crop");
        // Size 100 is in dp; the assertion below converts it with dpToPx before comparing pixels.
        AppSettings.setMagnifierSize(100);
        EditorSupport.Editor e = startEditor(makePhoto("loupe.png", 400, 300, Color.BLUE));
        e.selectTab("Crop");
        LoupeView loupe = press(e, e.photo);
        assertNotNull("shown while dragging", loupe);
        // The magnifier can be found before it is measured, so its height is only read after
        // layout.
        waitFor("loupe laid out", () -> loupe.getHeight() > 0);
        // Its square ends one pixel short of the size.
        assertEquals(ResourceUtils.dpToPx(e.activity, 100), loupe.getHeight() + 1);
        // Draws the magnifier into an offscreen bitmap; since the photo is all blue, a pixel a
        // quarter in from the top-left corner must be blue if the photo under the finger is shown.
        Bitmap shown = Bitmap.createBitmap(loupe.getWidth(), loupe.getHeight(), Bitmap.Config.ARGB_8888);
        loupe.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 4));
        lift(e, e.photo);

        // Crop stays selected but is no longer ticked, so the same drag on the same view must now
        // find no magnifier.
        AppSettings.setMagnifierList("Drawing");
        assertNull("not ticked", press(e, e.photo));
        lift(e, e.photo);
    }

    /** The filter tabs' layer takes the drag here: it moves the free crop's shape. */
    @Test
    public void freeCropShowsItWhileTheShapeIsDragged() throws Exception {
        AppSettings.setMagnifierList("Crop.Free");
        EditorSupport.Editor e = startEditor(makePhoto("free.png", 400, 300, Color.BLUE));
        e.selectTab("Crop.Free");
        shownWhileDragging(e, e.photo);
    }

    @Test
    public void drawingShowsItWhileAStrokeIsDrawn() throws Exception {
        AppSettings.setMagnifierList("Drawing");
        EditorSupport.Editor e = startEditor(makePhoto("draw.png", 400, 300, Color.BLUE));
        // Drawing's drag goes to its tool surface, which openTab returns, not to the photo view.
        shownWhileDragging(e, e.openTab("Drawing"));
    }
}
