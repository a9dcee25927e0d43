/*
 * Drives the editor's filter tabs the way a user does. openEditor writes a photo and feeds it to
 * the launcher as a picker result with request code 1000. It then builds PhotoViewActivity from
 * the intent the launcher starts and waits for the CurveHostView to load. Views are found by
 * walking the decor view tree after forcing a 1080×1920 layout. They are then clicked or sent
 * synthetic touch events. waitFor pumps the main looper until a condition holds, because filter
 * work finishes on other threads and posts back. A new preview is detected by the preview bitmap
 * becoming a different object, and apply taps Apply and waits for the tool to stop. Several
 * helpers are package-visible and are reused by the other filter test classes.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.activity.EditorSupport;
import app.activity.MainActivity;
import app.activity.PhotoViewActivity;
import app.curve.CurveHostView;
import filter.BaseFilter;
import filter.FilterFactory;
import util.ResourceUtils;

/**
 * The filter tabs as a user runs them: a photo picked on the launcher opens in the editor; the
 * Effect tab previews the filter tapped in its list and Apply makes it the photo; the Curves tab
 * lightens the photo by the curve dragged up; the Levels tab darkens it by the black point moved
 * right; the Correction and Denoise tabs apply the correction and the preset tapped; the Colour
 * tab applies its sliders; a filter's values are kept as a preset and applied again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTabsJobsTest {

    /**
     * The default photo size. The sampled positions, such as (W / 2, H / 2) and (W - 5, 5), are
     * chosen inside it.
     */
    private static final int W = 64;
    private static final int H = 48;

    interface Condition {
        boolean holds();
    }

    /**
     * Runs every task already due on the paused main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on, until the condition holds; background work posts
     * back to it.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        // The 30-second deadline is wall-clock time, because the background work it waits on runs
        // on real threads.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round advances the looper's clock by 50 ms, so delayed posts and animations
            // also get to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            // The short real sleep gives background threads time to finish before the next poll.
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first and pre-order, with the root itself included. Callers that keep the first or the
     * last match depend on this order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), type, out);
            }
        }
        return out;
    }

    private static boolean shown(View view) {
        // The walk climbs while the parent is a View and stops at the top of the hierarchy. A view
        // counts as shown only if it and every ancestor are VISIBLE.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Views added or shown since the last frame have no size until laid out.
     * findViewHolderForAdapterPosition and the visibility checks need a current layout.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Taps the shown view with the text (a button of the editor's home menu). */
    static void tapText(final Activity activity, final String text) throws InterruptedException {
        // A one-element array, so the anonymous Condition can hand the found view back out.
        final TextView[] hit = new TextView[1];
        // The menu comes back after the previous tab's apply finishes, so it is waited for.
        waitFor("the button " + text, new Condition() {
            @Override
            public boolean holds() {
                // The layout is redone on every poll, because the menu's buttons may have changed
                // visibility since the last round.
                layout(activity);
                for (TextView view : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
                    // The first match in tree order wins. A hidden view with the same text is
                    // passed over.
                    if (text.equals(view.getText().toString()) && shown(view)) {
                        hit[0] = view;
                        return true;
                    }
                }
                return false;
            }
        });
        // The idle runs work the click posts, such as starting the tab's tool.
        hit[0].performClick();
        idle();
    }

    /** Taps the enabled, shown button described by the text (the title bar's Apply). */
    private static void tapAction(final Activity activity, final String description) throws InterruptedException {
        final View[] hit = new View[1];
        // The button enables once the tab's change has reached it, so it is waited for.
        waitFor("the action " + description, new Condition() {
            @Override
            public boolean holds() {
                layout(activity);
                for (View view : find(activity.getWindow().getDecorView(), View.class, new ArrayList<View>())) {
                    CharSequence d = view.getContentDescription();
                    // Requires the content description, enabled state and visibility all at once.
                    // A disabled Apply is polled again until it turns on.
                    if (d != null && description.equals(d.toString()) && view.isEnabled() && shown(view)) {
                        hit[0] = view;
                        return true;
                    }
                }
                return false;
            }
        });
        hit[0].performClick();
        idle();
    }

    static PhotoViewActivity openEditor() throws Exception {
        // A gradient with red 40 + 3x (40–229), green 30 + 4y (30–218) and blue 120. Green never
        // falls within 1 of 120 (y = 22 gives 118, y = 23 gives 122), so no pixel passes gray().
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                b.setPixel(x, y, Color.rgb(40 + x * 3, 30 + y * 4, 120));
            }
        }
        return openEditor(b);
    }

    /** The launcher, the photo picked there, and the editor it opens. */
    static PhotoViewActivity openEditor(final Bitmap photo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The photo permission, as the user grants it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri uri = Uri.fromFile(EditorSupport.writePhoto(context.getCacheDir(), "photo.png", photo));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the launcher finish its startup posts before the picker result arrives.
        idle();
        // Simulates the system picker returning the photo's file URI. The launcher responds by
        // starting the editor.
        shadowOf(main).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().setData(uri));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        final PhotoViewActivity editor = Robolectric.buildActivity(PhotoViewActivity.class, next).setup().get();
        // The decor view is laid out before polling, so the photo view has a size to load the
        // bitmap into.
        layout(editor);
        final CurveHostView view = photoView(editor);
        waitFor("the photo", new Condition() {
            @Override
            public boolean holds() {
                // Loaded alone is not enough. The width must match the given photo, so the check
                // holds for any photo size a caller passes.
                return view.isLoaded() && view.getBitmapWidth() == photo.getWidth();
            }
        });
        return editor;
    }

    static CurveHostView photoView(Activity activity) {
        List<CurveHostView> views = find(activity.getWindow().getDecorView(), CurveHostView.class,
                new ArrayList<CurveHostView>());
        // Exactly one photo view is expected. Tests that find several would need to say which one.
        assertEquals(1, views.size());
        return views.get(0);
    }

    /**
     * A tolerance of 1 lets a gray result pass after rounding in the filter's channel math.
     */
    private static boolean gray(int c) {
        return Math.abs(Color.red(c) - Color.green(c)) <= 1 && Math.abs(Color.green(c) - Color.blue(c)) <= 1;
    }

    /**
     * Labels are read from resources by id, so the test follows the app's current wording.
     */
    static String text(int id) {
        return ResourceUtils.getString(RuntimeEnvironment.getApplication(), id);
    }

    /** Applies the running tab's result and waits for the photo view to end the tool. */
    static void apply(Activity editor, final CurveHostView view, final String tool) throws Exception {
        // 53 is the content description of the title bar's Apply.
        tapAction(editor, text(53));
        waitFor("the applied " + tool, new Condition() {
            @Override
            public boolean holds() {
                // The tool stops running only once the applied result has replaced the photo, so
                // the bitmap read after this is the final one.
                return !view.isToolRunning(tool);
            }
        });
    }

    @Test
    public void effectFilterPreviewsAndApplies() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        // Kept so the later identity check can show that Apply put a new bitmap in place.
        final Bitmap before = view.getBitmap();

        tapText(editor, text(499));
        waitFor("the Effect tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Filter.Effect") && view.getPreviewBitmap() != null;
            }
        });

        // The gray filter in the tab's list, tapped as a user would.
        BaseFilter gray = null;
        // Confirms the app builds a filter named GrayFilter. The loop keeps the last match.
        for (BaseFilter f : FilterFactory.createFilters(editor, 0)) {
            if (f.getName().equals("GrayFilter")) {
                gray = f;
            }
        }
        assertNotNull(gray);
        RecyclerView list = null;
        for (RecyclerView r : find(editor.getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>())) {
            // Only a shown list backed by FilterAdapter qualifies, which skips any other
            // RecyclerView in the tree.
            if (r.getAdapter() instanceof app.activity.FilterAdapter && shown(r)) {
                list = r;
            }
        }
        assertNotNull(list);
        int index = ((app.activity.FilterAdapter) list.getAdapter()).indexOfFilter("GrayFilter");
        // Scrolling alone does not bind the row. The layout that follows binds it, so
        // findViewHolderForAdapterPosition can return its holder.
        list.scrollToPosition(index);
        layout(editor);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull(holder);
        holder.itemView.performClick();
        waitFor("the gray preview", new Condition() {
            @Override
            public boolean holds() {
                Bitmap p = view.getPreviewBitmap();
                // (59, 5) starts as (217, 50, 120), far from gray, so a gray reading there can
                // only come from the filter.
                return p != null && gray(p.getPixel(W - 5, 5));
            }
        });
        // The photo itself is unchanged until Apply.
        assertTrue(!gray(view.getBitmap().getPixel(W - 5, 5)));

        apply(editor, view, "Filter.Effect");
        Bitmap after = view.getBitmap();
        // Apply installs a new bitmap object instead of changing the old one in place.
        assertTrue(after != before);
        // Samples every 7th row and 9th column, from 0 to 56 across and 0 to 42 down, instead of
        // every pixel.
        for (int y = 0; y < H; y += 7) {
            for (int x = 0; x < W; x += 9) {
                assertTrue(gray(after.getPixel(x, y)));
            }
        }
    }

    static void drag(CurveHostView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            float x = x0 + (x1 - x0) * i / 10;
            float y = y0 + (y1 - y0) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /**
     * A DOWN and an UP at the same point 50 ms apart, then an idle so the view's reaction runs.
     */
    static void tap(CurveHostView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * An unweighted sum from 0 to 765. The thresholds of 30 in the tests are on this scale.
     */
    private static int luma(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void curvesAndLevelsChangeTheChannels() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        // At (32, 24) the gradient gives (136, 126, 120), so luma(before) is 382.
        final int before = view.getBitmap().getPixel(W / 2, H / 2);

        // Curves: the graph lies over the photo view; its icon at the top left shows it, and
        // the middle point of the composite curve dragged up lightens the middle tones.
        tapText(editor, text(485));
        waitFor("the Curves tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Filter.Color.Curve") && view.getPreviewBitmap() != null;
            }
        });
        layout(editor);
        // The icon position is given in dp, so it is scaled by the rounded screen density.
        int density = Math.round(editor.getResources().getDisplayMetrics().density);
        tap(view, 10 * density, 10 * density);
        // The graph is inset by the point radius plus 1 on every side. gw and gh are the drawable
        // width and height of the graph.
        int r = ResourceUtils.getDimensionPixel(editor, res.DimenIds.pointRadius) + 1;
        float gw = view.getWidth() - 2 * r;
        float gh = view.getHeight() - 2 * r;
        // 5 points: the middle one is at (0.5, 0.5) of the graph.
        drag(view, r + gw / 2, r + gh / 2, r + gw / 2, r + gh / 4);
        waitFor("the lighter curve preview", new Condition() {
            @Override
            public boolean holds() {
                Bitmap p = view.getPreviewBitmap();
                // Strictly more than 30 above 382 means a luma of at least 413 at the centre.
                return p != null && luma(p.getPixel(W / 2, H / 2)) > luma(before) + 30;
            }
        });
        apply(editor, view, "Filter.Color.Curve");
        // The curved result is the new reference, because Levels works on the photo that Curves
        // left.
        final int curved = view.getBitmap().getPixel(W / 2, H / 2);
        assertTrue(luma(curved) > luma(before) + 30);

        // Levels: the input black point (the first point, at the left) moved to the middle darkens.
        tapText(editor, text(486));
        waitFor("the Levels tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Filter.Color.Level") && view.getPreviewBitmap() != null;
            }
        });
        layout(editor);
        tap(view, 10 * density, 10 * density);
        int pr = ResourceUtils.getDimension(editor, res.Dimens.pointRadius);
        // The Levels graph uses the same layout rule, an inset of pr + 1 on each side.
        float lw = view.getWidth() - 2 * (pr + 1);
        float lh = view.getHeight() - 2 * (pr + 1);
        // Point 0 of 5 sits three rows of a point's size above the bottom.
        float y0 = pr + lh - 3 * 2 * pr;
        // A horizontal drag from the left edge to mid-width moves the black point right without
        // changing its row.
        drag(view, pr, y0, pr + lw / 2, y0);
        waitFor("the darker levels preview", new Condition() {
            @Override
            public boolean holds() {
                Bitmap p = view.getPreviewBitmap();
                return p != null && luma(p.getPixel(W / 2, H / 2)) < luma(curved) - 30;
            }
        });
        apply(editor, view, "Filter.Color.Level");
        assertTrue(luma(view.getBitmap().getPixel(W / 2, H / 2)) < luma(curved) - 30);
    }
    // ------------------------------------------------------------------------------------
    // Every filter of every list

    /** The filter list of the running filter tab. */
    static RecyclerView filterList(Activity editor) {
        // Laid out first so visibility is current. The first shown filter list in tree order is
        // returned.
        layout(editor);
        for (RecyclerView r : find(editor.getWindow().getDecorView(), RecyclerView.class, new ArrayList<RecyclerView>())) {
            if (r.getAdapter() instanceof app.activity.FilterAdapter && shown(r)) {
                return r;
            }
        }
        throw new AssertionError("no filter list");
    }

    /** Taps the filter at index in the list and waits for its preview. */
    private static Bitmap pickFilter(Activity editor, final CurveHostView view, RecyclerView list, int index)
            throws Exception {
        // The current preview is kept so the wait can tell when the tapped filter's own preview
        // has replaced it.
        final Bitmap former = view.getPreviewBitmap();
        list.scrollToPosition(index);
        layout(editor);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("no row " + index, holder);
        holder.itemView.performClick();
        waitFor("the preview of filter " + index, new Condition() {
            @Override
            public boolean holds() {
                // The check is by object identity. It holds once any new preview bitmap is
                // installed, even if its pixels are the same.
                return view.getPreviewBitmap() != null && view.getPreviewBitmap() != former;
            }
        });
        return view.getPreviewBitmap();
    }

    /**
     * A size mismatch counts as different. Otherwise it compares pixel by pixel and returns at the
     * first mismatch.
     */
    static boolean differs(Bitmap a, Bitmap b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return true;
        }
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A filter with a UriParameter needs an image chosen before it can render, so it cannot be
     * checked by a tap alone.
     */
    private static boolean needsImage(BaseFilter f) {
        for (filter.FilterParam p : f.getParameters()) {
            if (p instanceof filter.UriParameter) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyFilterOfTheEffectAndFrameListsPreviewsAndApplies() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        // Filters that leave the photo as it is with their default values (or need a touch or a
        // guide on the photo first).
        java.util.Set<String> identity = new java.util.HashSet<>(java.util.Arrays.asList(
                "CopyFilter", "ChannelMixerFilter", "ColorReplaceFilter", "BucketFillFilter", "TrimAlphaFilter",
                "GammaCorrectionFilter", "ColorCorrectionFilter", "VibranceFilter", "ColorBalanceFilter",
                "ColorReplaceRgbFilter", "ColorReplaceRgb2Filter", "CutoutFilter"));
        // The tool ids and the tab labels are parallel arrays, so index t pairs a tab's label with
        // the tool it starts.
        String[] tools = {"Filter.Effect", "Filter.Effect2", "Filter.Frame"};
        int[] labels = {499, 500, 501};
        for (int t = 0; t < tools.length; t++) {
            final String tool = tools[t];
            tapText(editor, text(labels[t]));
            waitFor("the " + tool + " tab", new Condition() {
                @Override
                public boolean holds() {
                    return view.isToolRunning(tool) && view.getPreviewBitmap() != null;
                }
            });
            RecyclerView list = filterList(editor);
            app.activity.FilterAdapter adapter = (app.activity.FilterAdapter) list.getAdapter();
            Bitmap photo = view.getBitmap();
            ArrayList<String> unchanged = new ArrayList<>();
            int checked = 0;
            Bitmap last = null;
            // Position 0 is skipped. Every later filter is tapped in turn, and each preview is
            // compared against the same unchanged photo.
            for (int i = 1; i < adapter.getItemCount(); i++) {
                BaseFilter f = adapter.getFilter(i);
                if (needsImage(f)) {
                    // Its image is chosen in the bar's image panel (FilterPanelBarTest).
                    continue;
                }
                Bitmap preview = pickFilter(editor, view, list, i);
                // Failures are collected instead of asserted at once, so one run reports every
                // filter that left the photo unchanged.
                if (!identity.contains(f.getName()) && !differs(photo, preview)) {
                    unchanged.add(tool + ":" + f.getName());
                }
                // The photo itself changes only on Apply.
                assertTrue(view.getBitmap() == photo);
                last = preview;
                checked++;
            }
            // At least six filters must have been checked in each list, so a list that failed to
            // fill cannot pass trivially.
            assertTrue(checked > 5);
            assertTrue("unchanged: " + unchanged, unchanged.isEmpty());
            apply(editor, view, tool);
            // After Apply, the photo equals the last filter's preview pixel for pixel. The earlier
            // taps left no trace.
            assertTrue(!differs(last, view.getBitmap()));
        }
    }

    /** The Effect tab opened and its brightness filter tapped; its first preview. */
    private static Bitmap pickBrightness(PhotoViewActivity editor, final CurveHostView view) throws Exception {
        return pickFilter(editor, view, 499, "Filter.Effect", "BrightnessFilter");
    }

    /** The tab of the label opened and its filter tapped; its first preview. */
    static Bitmap pickFilter(PhotoViewActivity editor, final CurveHostView view, int label, final String tool,
            String filter) throws Exception {
        // Opens the tab, waits for its tool and first preview, then finds the filter's row by
        // name. Other test classes call this to pick a filter.
        tapText(editor, text(label));
        waitFor("the " + tool + " tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning(tool) && view.getPreviewBitmap() != null;
            }
        });
        RecyclerView list = filterList(editor);
        int index = ((app.activity.FilterAdapter) list.getAdapter()).indexOfFilter(filter);
        return pickFilter(editor, view, list, index);
    }

    @Test
    public void brightnessSliderLightensByItsValue() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        final int before = view.getBitmap().getPixel(W / 2, H / 2);
        Bitmap preview = pickBrightness(editor, view);

        // The bar shows the amount as a slider; dragged to +75 (the last value used is loaded
        // with the filter, so it differs from what another run left).
        layout(editor);
        // The last shown SeekBar in tree order is taken as the amount slider.
        android.widget.SeekBar bar = null;
        for (android.widget.SeekBar s : find(editor.getWindow().getDecorView(), android.widget.SeekBar.class,
                new ArrayList<android.widget.SeekBar>())) {
            if (shown(s)) {
                bar = s;
            }
        }
        assertNotNull(bar);
        // The listener is called around setProgress, so the filter sees a complete drag from start
        // to stop.
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        // For example, with max 200 the progress becomes 175, which is +75 on a scale running from
        // −100 to +100.
        bar.setProgress(bar.getMax() * 175 / 200);
        l.onStopTrackingTouch(bar);
        final Bitmap former = preview;
        waitFor("the lighter preview", new Condition() {
            @Override
            public boolean holds() {
                return view.getPreviewBitmap() != former;
            }
        });
        int c = view.getPreviewBitmap().getPixel(W / 2, H / 2);
        // Red and green both rise from (136, 126, …), so the change is a brightening, not a tint
        // shift.
        assertTrue(Color.red(c) > Color.red(before) && Color.green(c) > Color.green(before));
        apply(editor, view, "Filter.Effect");
        // The applied pixel equals the preview's, so Apply ran the filter with the slider's value.
        assertEquals(c, view.getBitmap().getPixel(W / 2, H / 2));
    }

    @Test
    public void correctionAndDenoiseApply() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        Context context = editor;

        tapText(editor, text(591));
        waitFor("the Correction tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Filter.Correction") && view.getPreviewBitmap() != null;
            }
        });
        BaseFilter backlight = null;
        // The correction filters come from their own registry. The backlight filter's label is the
        // text of the button to tap.
        for (BaseFilter f : imagefilter.FilterRegistry.createFilters(context)) {
            if (f.getName().equals("BacklightCorrectionFilter")) {
                backlight = f;
            }
        }
        assertNotNull(backlight);
        final Bitmap former = view.getPreviewBitmap();
        tapText(editor, backlight.getLabel());
        waitFor("the correction preview", new Condition() {
            @Override
            public boolean holds() {
                return view.getPreviewBitmap() != former;
            }
        });
        Bitmap photo = view.getBitmap();
        Bitmap preview = view.getPreviewBitmap();
        // The preview must differ from the photo, so the correction had a visible effect on this
        // gradient.
        assertTrue(differs(photo, preview));
        apply(editor, view, "Filter.Correction");
        assertTrue(!differs(preview, view.getBitmap()));

        // 601 is the Denoise tab's label. The first preview is kept so the preset's preview can be
        // told apart by identity.
        tapText(editor, text(601));
        waitFor("the Denoise tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Denoise") && view.getPreviewBitmap() != null;
            }
        });
        final Bitmap first = view.getPreviewBitmap();
        // 604 is the label of the preset button the wait message calls median 5×5.
        tapText(editor, text(604));
        waitFor("the median 5x5 preview", new Condition() {
            @Override
            public boolean holds() {
                return view.getPreviewBitmap() != first;
            }
        });
        preview = view.getPreviewBitmap();
        apply(editor, view, "Denoise");
        assertTrue(!differs(preview, view.getBitmap()));
    }
    @Test
    public void colourToolApplies() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        final int before = view.getBitmap().getPixel(W / 2, H / 2);
        tapText(editor, text(477));
        waitFor("the Color tab", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Color");
            }
        });
        // The first slider (exposure) dragged to its end.
        layout(editor);
        android.widget.SeekBar bar = null;
        for (android.widget.SeekBar s : find(editor.getWindow().getDecorView(), android.widget.SeekBar.class,
                new ArrayList<android.widget.SeekBar>())) {
            // The bar == null guard keeps the first shown SeekBar, unlike dragSlider, which keeps
            // the last.
            if (shown(s) && bar == null) {
                bar = s;
            }
        }
        assertNotNull(bar);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax());
        l.onStopTrackingTouch(bar);
        // Runs the posted slider change before Apply, so Apply sees the new value.
        idle();
        apply(editor, view, "Color");
        int after = view.getBitmap().getPixel(W / 2, H / 2);
        assertTrue(luma(after) > luma(before) + 30);
    }
    private static View latestDialog() {
        // The newest dialog must exist and be showing before its views are searched.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        // Measured exactly 1000 wide and at most 1800 high, then laid out at its measured height,
        // so its child views have positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1000, root.getMeasuredHeight());
        return root;
    }

    /**
     * Moves the last shown SeekBar to max × numerator / denominator. With max 200, 150/200 gives
     * 150 and 100/200 gives 100.
     */
    private static void dragSlider(Activity editor, int numerator, int denominator) {
        layout(editor);
        android.widget.SeekBar bar = null;
        for (android.widget.SeekBar s : find(editor.getWindow().getDecorView(), android.widget.SeekBar.class,
                new ArrayList<android.widget.SeekBar>())) {
            if (shown(s)) {
                bar = s;
            }
        }
        assertNotNull(bar);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() * numerator / denominator);
        l.onStopTrackingTouch(bar);
    }

    /** The preset button of the running tab's parameter bar. */
    private static View presetButton(Activity editor) {
        layout(editor);
        for (ViewGroup g : find(editor.getWindow().getDecorView(), ViewGroup.class, new ArrayList<ViewGroup>())) {
            // The bar is matched by its class name string. Its child at index 2 is returned, so
            // this depends on the bar's child order.
            if (g.getClass().getName().equals("app.activity.FilterPanelBar") && shown(g)) {
                return g.getChildAt(2);
            }
        }
        throw new AssertionError("no parameter bar");
    }

    private static void waitForNewPreview(final CurveHostView view, final Bitmap former) throws Exception {
        waitFor("a new preview", new Condition() {
            @Override
            public boolean holds() {
                // A null preview does not count as new. The wait holds only for a different,
                // non-null bitmap.
                return view.getPreviewBitmap() != null && view.getPreviewBitmap() != former;
            }
        });
    }

    @Test
    public void presetOfAFilterIsSavedAndAppliedAgain() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        final int before = view.getBitmap().getPixel(W / 2, H / 2);
        Bitmap preview = pickBrightness(editor, view);
        // 150/200 lies above the slider's middle, so the preview brightens.
        dragSlider(editor, 150, 200);
        waitForNewPreview(view, preview);
        final int bright = view.getPreviewBitmap().getPixel(W / 2, H / 2);
        assertTrue(luma(bright) > luma(before));

        // Presets: add the current values under a name.
        presetButton(editor).performClick();
        idle();
        // Clicking the preset button opens the picker. Its root is kept, because it stays open
        // behind the name dialog.
        View picker = latestDialog();
        View add = null;
        // The add control is found by its tooltip text (id 72). The last match wins.
        for (View v : find(picker, View.class, new ArrayList<View>())) {
            CharSequence tip = v.getTooltipText();
            if (tip != null && text(72).equals(tip.toString())) {
                add = v;
            }
        }
        assertNotNull(add);
        add.performClick();
        idle();
        // The newest dialog is now the name editor shown over the picker.
        View edit = latestDialog();
        find(edit, android.widget.EditText.class, new ArrayList<android.widget.EditText>()).get(0).setText("Bright");
        // The confirm button has the same text as the add control's tooltip, id 72.
        for (android.widget.Button b : find(edit, android.widget.Button.class, new ArrayList<android.widget.Button>())) {
            if (text(72).equals(b.getText().toString())) {
                b.performClick();
            }
        }
        idle();
        // The preset is stored under a key made of the tab's tool id and the filter's name, and
        // exactly one is expected there.
        assertEquals(1, app.database.AppDatabase.getInstance().getPresets("Filter.Effect.BrightnessFilter").size());
        // The picker lists it; closed.
        for (android.widget.Button b : find(picker, android.widget.Button.class, new ArrayList<android.widget.Button>())) {
            if (text(52).equals(b.getText().toString())) {
                b.performClick();
            }
        }
        idle();

        // Back to no change, then the preset picked again.
        preview = view.getPreviewBitmap();
        // 100/200 is the slider's middle. The assertion below shows it leaves the centre pixel
        // unchanged.
        dragSlider(editor, 100, 200);
        waitForNewPreview(view, preview);
        assertEquals(before, view.getPreviewBitmap().getPixel(W / 2, H / 2));

        preview = view.getPreviewBitmap();
        presetButton(editor).performClick();
        idle();
        // The picker opened again lists the stored presets. Its list is laid out at 1000×1000 so
        // row 0 is bound and can be clicked.
        RecyclerView rows = find(latestDialog(), RecyclerView.class, new ArrayList<RecyclerView>()).get(0);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        // Row 0 is the preset saved above. Picking it restores the slider value and renders a new
        // preview.
        row.itemView.performClick();
        waitForNewPreview(view, preview);
        // The preview matches the earlier bright pixel, so the saved values came back exactly.
        assertEquals(bright, view.getPreviewBitmap().getPixel(W / 2, H / 2));
    }
    @Test
    public void freeCropCutsAwayWhatLiesOutsideTheShape() throws Exception {
        final PhotoViewActivity editor = openEditor();
        final CurveHostView view = photoView(editor);
        // 703 is the free-crop button's label.
        tapText(editor, text(703));
        waitFor("the free crop", new Condition() {
            @Override
            public boolean holds() {
                return view.isToolRunning("Crop.Free") && view.getPreviewBitmap() != null;
            }
        });
        // The shape selection, inverted: outside the shape the photo is cleared.
        assertEquals(2, view.getFilterMode());
        assertTrue(view.isFilterInverted());
        Bitmap preview = view.getPreviewBitmap();
        // The corner is transparent and the centre opaque, so the default shape covers the middle
        // and everything outside it is cleared.
        assertEquals(0, Color.alpha(preview.getPixel(0, 0)));
        assertEquals(255, Color.alpha(preview.getPixel(W / 2, H / 2)));
        apply(editor, view, "Crop.Free");
        // With trim on (the default), the photo is what the shape kept.
        Bitmap photo = view.getBitmap();
        // Trimming shrinks the photo in at least one dimension to the area the shape kept.
        assertTrue(photo.getWidth() < W || photo.getHeight() < H);
        // The middle of the trimmed photo stays opaque, so the kept area is the shape's inside.
        assertEquals(255, Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)));
    }
}
