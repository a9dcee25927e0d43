/*
 * Renders whole screens into bitmaps to check they draw without failing. Two screens are covered:
 * the editor with the Effect tab's filter list shown, and the shape dialog reached from the Object
 * tab's add menu. Navigation reuses the helpers of FilterTabsJobsTest and ObjectLayerJobsTest.
 * Each screen's decor view is drawn onto an offscreen canvas.
 */
package filters;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.activity.ObjectLayerJobsTest;
import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;
import res.DrawableIds;

/**
 * The screens with a list of thumbnails draw: the editor with the Effect tab's filter list
 * open, and the shape dialog with its grid of shapes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterListDrawJobsTest {

    /**
     * Math.max keeps the bitmap at least 1×1, because Bitmap.createBitmap throws for a zero width
     * or height on a view not yet laid out.
     */
    private static void draw(View root) {
        // Drawing runs every child's onDraw, including the thumbnails and scroll bars, so a
        // failure in any of them fails the test.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
    }

    @Test
    public void editorWithTheEffectListDraws() throws Exception {
        final PhotoViewActivity editor = FilterTabsJobsTest.openEditor();
        final CurveHostView view = FilterTabsJobsTest.photoView(editor);
        // 499 is the Effect tab's label. The test then waits until the tool runs and the first
        // preview exists, so the list is filled before drawing.
        FilterTabsJobsTest.tapText(editor, FilterTabsJobsTest.text(499));
        FilterTabsJobsTest.waitFor("the Effect tab", () -> view.isToolRunning("Filter.Effect") && view.getPreviewBitmap() != null);
        RecyclerView list = FilterTabsJobsTest.filterList(editor);
        // The scroll-bar check comes after the draw so the list has been measured and its scroll
        // bars set up.
        draw(editor.getWindow().getDecorView());
        // The scroll bar setFullscreen switched on has its thumb to draw.
        assertNotNull(list.isHorizontalScrollBarEnabled() ? list.getHorizontalScrollbarThumbDrawable()
                : list.getVerticalScrollbarThumbDrawable());
    }

    @Test
    public void shapeDialogDraws() throws Exception {
        final PhotoViewActivity editor = FilterTabsJobsTest.openEditor();
        final CurveHostView view = FilterTabsJobsTest.photoView(editor);
        // 616 is the Object tab's label. That tool has no preview, so the wait checks only that it
        // runs.
        FilterTabsJobsTest.tapText(editor, FilterTabsJobsTest.text(616));
        FilterTabsJobsTest.waitFor("the Object tab", () -> view.isToolRunning("Object"));
        // The add button is found by its drawable id and opens a popup menu.
        ObjectLayerJobsTest.button(editor.getWindow().getDecorView(), DrawableIds.ic_add).performClick();
        // Robolectric keeps the most recently shown popup window, and its content view holds the
        // menu's buttons.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ObjectLayerJobsTest.button(popup, DrawableIds.ic_add_shape).performClick();
        // The dialog may be shown by a posted task, so the test waits for a dialog that is
        // showing, not only for one to exist.
        FilterTabsJobsTest.waitFor("the shape dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        draw(dialog.getWindow().getDecorView());
    }
}
