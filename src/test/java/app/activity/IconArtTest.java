/*
 * Robolectric tests that render editor and Batch views into bitmaps with native graphics and
 * compare their pixels. One test reduces each bottom-toolbar icon to its alpha mask and requires
 * every mask to differ from every other, so a shared tint cannot make two icons look alike. The
 * other test finds a given drawable on screen, renders the view with and without it, and measures
 * the contrast at the pixel the icon changes most, as (L1 + 0.05) / (L2 + 0.05) over relative
 * luminances. Batch is reached from the launcher through a tile helper in ToolJobsTest.
 */
package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.dialogRoot;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.launcher;
import static app.activity.EditorSupport.makePhoto;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static app.activity.EditorSupport.withDescription;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import res.DrawableIds;

/**
 * The icon-only buttons of the editor's home toolbar can be told apart by their images; the words of
 * icons shown untinted read on the faces they sit on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconArtTest {

    /** The drawable's shape: the alpha of each pixel, whatever the tint. */
    private static int[] shape(Drawable d) {
        // The drawable is drawn at its intrinsic size, so one without an intrinsic size cannot be
        // turned into a bitmap here.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Only alpha is kept, so two icons that differ only in colour count as the same shape.
        for (int i = 0; i < px.length; i++) {
            px[i] = Color.alpha(px[i]);
        }
        return px;
    }

    @Test
    public void homeToolbarIconsDifferPairwise() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("icons.png", 400, 300, Color.WHITE));
        List<ImageView> views = new ArrayList<>();
        collect(e.layout.getBottomLayout(), ImageView.class, views);
        List<int[]> shapes = new ArrayList<>();
        for (ImageView v : views) {
            // ImageViews with no drawable are skipped.
            if (v.getDrawable() != null) {
                shapes.add(shape(v.getDrawable()));
            }
        }
        // At least four icons must be found, so the pairwise check below is not vacuous.
        assertTrue("home toolbar icons: " + shapes.size(), shapes.size() >= 4);
        for (int i = 0; i < shapes.size(); i++) {
            // Every pair i < j is compared once, so n icons give n(n−1)/2 checks, for example 6
            // checks for four icons.
            for (int j = i + 1; j < shapes.size(); j++) {
                assertFalse("icons " + i + " and " + j + " look the same", Arrays.equals(shapes.get(i), shapes.get(j)));
            }
        }
    }

    /**
     * Renders the whole root at its laid-out size; both renders in assertReadable rely on that
     * size staying the same, so pixel indices line up.
     */
    private static int[] pixels(View root) {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * The sum of the per-channel differences, from 0 to 765, ignoring alpha.
     */
    private static int diff(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /**
     * The icon of the resource on the screen: its shape's colour (where it differs most from the face
     * drawn without it) contrasts with that face, which its cut-out word shows.
     */
    private static void assertReadable(View root, int id) {
        List<ImageView> views = new ArrayList<>();
        collect(root, ImageView.class, views);
        Bitmap icon = ((BitmapDrawable) root.getContext().getDrawable(id)).getBitmap();
        for (ImageView v : views) {
            Drawable d = v.getDrawable();
            // The view on screen is matched by bitmap content through sameAs, not by object
            // identity.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(icon)) {
                int[] with = pixels(root);
                // Removing the drawable gives the face alone, and it is put back right after,
                // leaving the view as it was found.
                v.setImageDrawable(null);
                int[] face = pixels(root);
                v.setImageDrawable(d);
                int best = 0;
                for (int i = 0; i < with.length; i++) {
                    // best ends on the first index with the largest difference, the pixel the icon
                    // changes most.
                    best = diff(with[i], face[i]) > diff(with[best], face[best]) ? i : best;
                }
                // For example, white on black gives 1.05 / 0.05 = 21; the test requires at least
                // 3, whichever colour is lighter.
                double a = Color.luminance(with[best]) + 0.05, b = Color.luminance(face[best]) + 0.05;
                assertTrue(Integer.toHexString(with[best]) + " on " + Integer.toHexString(face[best]),
                        Math.max(a, b) / Math.min(a, b) >= 3);
                return;
            }
        }
        // Reached only when no ImageView in the root shows the resource's bitmap.
        throw new AssertionError("not shown: " + id);
    }

    @Test
    public void untintedIconWordsReadOnTheirFaces() throws Exception {
        EditorSupport.Editor e = startEditor(makePhoto("faces.png", 400, 300, Color.WHITE));
        assertReadable(e.root(), DrawableIds.ic_category);
        withDescription(e.root(), "save").performClick();
        // The save panel opens asynchronously, so the test waits for a dialog that shows the "save
        // as" entry.
        waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null && clickableWithText(dialogRoot(), "save as") != null);
        assertReadable(dialogRoot(), DrawableIds.save);
        assertReadable(dialogRoot(), DrawableIds.saveStorage);
        MainActivity main = launcher();
        // The home tile labelled by resource 217 starts Batch, which is then built from the
        // started Intent.
        ToolJobsTest.tileWithLabel(main, 217).performClick();
        idle();
        BatchActivity batch = Robolectric.buildActivity(BatchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertReadable(batch.getWindow().getDecorView(), DrawableIds.ic_check_bold);
    }
}
