/*
 * Checks that the filter preview labels stand out against the dark tool panel. The test opens the
 * editor on a small photo, selects Filter.Effect and waits for a PreviewItemView. It then compares
 * the first label's text colour with the colour panelColor finds by painting backgrounds up the
 * parent chain, and a contrast ratio of at least 3 passes.
 */
package app.activity;

import static app.activity.EditorSupport.find;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The editor in the default (dark) theme: its tool panel's texts read against the panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorThemeJobsTest {

    /** The colour the nearest background under the view paints (a border alone paints none). */
    public static int panelColor(View view) {
        // Each background is drawn onto one 100 x 100 bitmap and its centre pixel is read; only a
        // fully opaque centre counts, so a transparent fill or a border alone passes on to the
        // parent.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (View v = view; ; v = (View) v.getParent()) {
            Drawable background = v.getBackground();
            if (background != null) {
                background.setBounds(0, 0, 100, 100);
                background.draw(new Canvas(b));
                if (Color.alpha(b.getPixel(50, 50)) == 255) {
                    return b.getPixel(50, 50);
                }
            }
        }
    }

    @Test
    public void filterLabelsReadOnTheDarkToolPanel() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("theme.png", 64, 48, Color.BLUE));
        e.selectTab("Filter.Effect");
        waitFor("filter thumbnails", () -> find(e.root(), PreviewItemView.class) != null);
        // The TextView found first inside the first preview item.
        TextView label = find(find(e.root(), PreviewItemView.class), TextView.class);
        int color = label.getCurrentTextColor();
        assertTrue("label " + Integer.toHexString(color) + " on " + Integer.toHexString(panelColor(label)),
                ColorUtils.calculateContrast(color, panelColor(label)) >= 3);
    }
}
