/*
 * Checks both perspective entries of the Correction tab under Robolectric with native graphics.
 * For each one it reopens the tab and waits for a first preview, then picks the entry and waits
 * for that entry's own preview. It then drags the guide corner and waits for a changed preview.
 * Finally it applies and compares the photo with that last preview. Each step waits on a new
 * preview bitmap, so the order of taps and waits is required.
 */
package filters;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;
import util.ResourceUtils;

/**
 * Correction, perspective (both entries): the guide's corner lies on the photo's bottom right
 * corner; dragged in, it renders the preview again with the perspective changed, and
 * Apply makes that the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerspectiveGuideJobsTest {

    @Test
    public void draggedCornerChangesThePerspective() throws Exception {
        final PhotoViewActivity editor = FilterTabsJobsTest.openEditor();
        final CurveHostView view = FilterTabsJobsTest.photoView(editor);
        // The label is read from the app's resources by number, so the test follows whatever text
        // the string holds rather than a fixed literal.
        String label = ResourceUtils.getString(RuntimeEnvironment.getApplication(), 139);
        // The second entry's text is the first label plus " II"; both passes run the same steps
        // against the photo as left by the previous pass.
        for (String entry : new String[]{label, label + " II"}) {
            FilterTabsJobsTest.tapText(editor, ResourceUtils.getString(editor, 591));
            FilterTabsJobsTest.waitFor("the Correction tab",
                    () -> view.isToolRunning("Filter.Correction") && view.getPreviewBitmap() != null);
            // The tab's first preview is captured so the next wait can detect the entry's own
            // preview by object identity.
            final Bitmap first = view.getPreviewBitmap();
            FilterTabsJobsTest.tapText(editor, entry);
            FilterTabsJobsTest.waitFor("the " + entry + " preview", () -> view.getPreviewBitmap() != first);
            // The photo before the drag is the baseline the changed preview and the applied result
            // are compared with.
            final Bitmap photo = view.getBitmap();
            // The preview is recorded after the entry is shown so the drag's new render can be
            // told apart.
            final Bitmap former = view.getPreviewBitmap();

            // The guide's bottom right corner, on the photo's, dragged a quarter of the photo in.
            int w = view.getBitmapWidth(), h = view.getBitmapHeight();
            // The photo is centred at scale s, so its bottom right corner on screen is (cx +
            // w/2*s, cy + h/2*s).
            float s = view.getScale(), cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
            // The end point is offset by w/4*s and h/4*s from the centre, a quarter of the photo
            // in from each edge. For w = 80 and s = 2 the x offset goes from 80 to 40 view pixels.
            FilterTabsJobsTest.drag(view, cx + w / 2f * s, cy + h / 2f * s, cx + w / 4f * s, cy + h / 4f * s);
            // Both conditions are needed: a new bitmap alone could be a re-render with unchanged
            // pixels, so the wait also requires pixels that differ from the photo.
            FilterTabsJobsTest.waitFor("the " + entry + " preview of the dragged corner",
                    () -> view.getPreviewBitmap() != former && FilterTabsJobsTest.differs(photo, view.getPreviewBitmap()));
            Bitmap preview = view.getPreviewBitmap();

            // Apply turns the current correction into the photo, which view.getBitmap then
            // returns.
            FilterTabsJobsTest.apply(editor, view, "Filter.Correction");
            // The applied photo must differ from the one before the drag.
            assertTrue(entry, FilterTabsJobsTest.differs(photo, view.getBitmap()));
            // The applied photo must match the last preview pixel for pixel, so what the preview
            // showed is what gets kept.
            assertTrue(entry, !FilterTabsJobsTest.differs(preview, view.getBitmap()));
        }
    }
}
