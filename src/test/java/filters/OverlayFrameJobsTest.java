/*
 * Drives the editor under Robolectric with native graphics so real pixels can be read. It opens a
 * photo, picks the frame filter, hands the editor a generated frame image as a picker result,
 * drags the left guide and applies. The helpers in FilterTabsJobsTest do the opening, waiting,
 * dragging and applying. Each wait polls until the preview bitmap is a different object, so the
 * steps must keep this order.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activity.EditorSupport;
import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;

/**
 * Filter frame, Overlay frame: a frame image chosen in the picker, then the left guide dragged to
 * the middle; Apply keeps the photo right of the guide and the frame over the whole photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayFrameJobsTest {

    @Test
    public void draggedGuideMovesTheFramedArea() throws Exception {
        PhotoViewActivity editor = FilterTabsJobsTest.openEditor();
        CurveHostView view = FilterTabsJobsTest.photoView(editor);
        // All later drag points and pixel reads are worked out from the photo's own pixel size, so
        // the test holds for any photo the editor opens.
        int w = view.getBitmapWidth(), h = view.getBitmapHeight();
        FilterTabsJobsTest.pickFilter(editor, view, 501, "Filter.Frame", "OverlayFrameFilter");

        // The frame: a red edge 4 pixels wide around a clear window, picked as the image.
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // Zero ints are transparent black, so this clears a (w - 8) by (h - 8) window starting at
        // (4, 4) and leaves a 4-pixel red border. For an 80x60 photo the window is 72x52, from x 4
        // to 75.
        frame.setPixels(new int[(w - 8) * (h - 8)], 0, w - 8, 4, 4, w - 8, h - 8);
        File file = EditorSupport.writePhoto(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png", frame);
        // The current preview is kept so the wait below can tell when the frame has been rendered:
        // a new render is a new bitmap object.
        Bitmap former = view.getPreviewBitmap();
        // The frame file's URI is handed to the editor as a successful activity result, the same
        // way the image picker would return it.
        shadowOf(editor).callOnActivityResult(2030, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        FilterTabsJobsTest.waitFor("the framed preview", () -> view.getPreviewBitmap() != former);

        // The left guide (the photo's left edge) dragged to the middle of the photo.
        float s = view.getScale(), cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The photo is centred in the view and drawn at scale s, so its left edge on screen is cx
        // - w/2*s. Dragging from there to cx moves the guide to the photo's middle column, x =
        // w/2.
        FilterTabsJobsTest.drag(view, cx - w / 2f * s, cy, cx, cy);
        FilterTabsJobsTest.apply(editor, view, "Filter.Frame");
        Bitmap result = view.getBitmap();
        // Column 1 lies in the red border, so the frame covers the whole photo. Column w/4 is left
        // of the guide and comes out fully transparent. Column w*3/4 is right of the guide and
        // keeps an opaque photo pixel.
        assertEquals(Color.RED, result.getPixel(1, h / 2));
        assertEquals(0, Color.alpha(result.getPixel(w / 4, h / 2)));
        assertEquals(255, Color.alpha(result.getPixel(w * 3 / 4, h / 2)));
    }
}
