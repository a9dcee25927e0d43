/*
 * Runs two filters on crafted photos through the editor helpers of FilterTabsJobsTest. In each
 * test a photo is built pixel by pixel, the editor is opened on it, and the filter is picked from
 * its tab's list. The filter is applied with the title bar's Apply, and chosen pixels of the
 * resulting bitmap are checked. Cutout also needs a tap on the photo view before Apply, and the
 * new preview is waited on first.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static filters.FilterTabsJobsTest.apply;
import static filters.FilterTabsJobsTest.openEditor;
import static filters.FilterTabsJobsTest.photoView;
import static filters.FilterTabsJobsTest.pickFilter;
import static filters.FilterTabsJobsTest.tap;
import static filters.FilterTabsJobsTest.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;

/**
 * Filters of the Effect2 and Frame tabs as a user runs them on a photo picked on the launcher:
 * Cutout clears the touched area and keeps the rest of the photo; Overlay frame without a frame
 * image keeps the photo's size and its plain edges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterEffectsJobsTest {

    @Test
    public void cutoutClearsTheTouchedAreaAndKeepsTheRest() throws Exception {
        // A 64×48 red photo gets a 20×20 blue square at x 22–41 and y 14–33. Its centre pixel (32,
        // 24) lies inside the square, and the corner pixels (5, 5) and (60, 44) lie in the red.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        for (int y = 14; y < 34; y++) {
            for (int x = 22; x < 42; x++) {
                photo.setPixel(x, y, Color.rgb(30, 90, 220));
            }
        }
        PhotoViewActivity editor = openEditor(photo);
        CurveHostView view = photoView(editor);
        // Label 500 opens the Effect2 tab. The returned preview is kept, so the preview the tap
        // makes can be told apart by identity.
        Bitmap former = pickFilter(editor, view, 500, "Filter.Effect2", "CutoutFilter");
        // The touched point: the middle of the photo, in the blue square.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The tap's result is computed off the main thread, so the test polls until the preview
        // object changes before applying.
        waitFor("the cutout preview", () -> view.getPreviewBitmap() != former);

        apply(editor, view, "Filter.Effect2");
        Bitmap result = view.getBitmap();
        // Alpha 0 at the centre means the blue area around the touched point was cleared.
        assertEquals(0, Color.alpha(result.getPixel(32, 24)));
        // Both red corners keep their exact colour, so the cut stayed inside the touched area.
        assertEquals(Color.rgb(200, 60, 40), result.getPixel(5, 5));
        assertEquals(Color.rgb(200, 60, 40), result.getPixel(60, 44));
    }

    @Test
    public void overlayFrameWithoutImageKeepsThePlainEdges() throws Exception {
        Bitmap photo = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(20, 120, 60));
        // Rows 0–9 stay the plain green. From row 10 down, each pixel encodes its own position as
        // (x, y, 128), and x up to 239 and y up to 149 both fit a colour channel.
        for (int y = 10; y < 150; y++) {
            for (int x = 0; x < 240; x++) {
                photo.setPixel(x, y, Color.rgb(x, y, 128));
            }
        }
        PhotoViewActivity editor = openEditor(photo);
        CurveHostView view = photoView(editor);
        // Label 501 opens the Frame tab. The preview is not needed, because with no frame image
        // the result should be the photo itself.
        pickFilter(editor, view, 501, "Filter.Frame", "OverlayFrameFilter");
        apply(editor, view, "Filter.Frame");
        Bitmap result = view.getBitmap();
        assertEquals(240, result.getWidth());
        assertEquals(160, result.getHeight());
        // (120, 5) lies in the plain top band, so an unchanged green there shows no frame was
        // drawn over the edge.
        assertEquals(Color.rgb(20, 120, 60), result.getPixel(120, 5));
    }
}
