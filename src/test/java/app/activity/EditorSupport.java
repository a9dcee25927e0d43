/*
 * Helpers for the editor tests. They write a photo as a PNG into the app's files dir and open it
 * through MainActivity.openPhotoFor, so the editor starts from the intent the launcher sends.
 * Editor holds the activity, its tab layout and the photo view, and drives tabs and the apply
 * button. Everything runs on Robolectric's main looper: idle drains it, and waitFor polls a
 * condition with idle between tries for up to 20 s. View look-ups walk only visible views,
 * depth-first, and a text match climbs to the nearest ancestor with a click listener.
 */
package app.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.curve.CurveHostView;

/**
 * Test support: the editor opened as a user would (MainActivity, then PhotoViewActivity on a photo
 * the test made), its tabs and its apply button, and small view look-ups.
 */
public final class EditorSupport {

    private EditorSupport() {
    }

    /**
     * Writes into the app's files dir and returns a file uri, the form openPhotoFor is given.
     */
    static Uri makePhoto(String name, int w, int h, int color) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return Uri.fromFile(makePhoto(context.getFilesDir(), name, w, h, color));
    }

    /** A photo of one colour, written as a PNG into dir (made if missing). */
    public static File makePhoto(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        return writePhoto(dir, name, b);
    }

    /** Writes b as a PNG into dir (made if missing). */
    public static File writePhoto(File dir, String name, Bitmap b) throws Exception {
        // The mkdirs result is ignored, so an existing folder is fine and a failure shows up when
        // the stream opens.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the 100 is ignored and the written pixels equal b's.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each try runs the looper first, so posted work has run before the condition is checked;
     * between tries it sleeps 20 ms so other threads can progress. After 20000 ms of wall-clock
     * time it fails with an AssertionError naming what.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out: " + what);
    }

    public static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Invisible and gone views are skipped with their whole subtree, so hidden panels never
        // match.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view is added before its children, giving pre-order; find relies on this for its first
        // match.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), type, out);
            }
        }
    }

    /**
     * The first match in pre-order, or null when there is none.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        collect(root, type, list);
        return list.isEmpty() ? null : list.get(0);
    }

    static View clickableWithText(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        for (TextView t : texts) {
            // contentEquals compares the whole text exactly, case included.
            if (text.contentEquals(t.getText())) {
                View v = t;
                // Climbs to the first ancestor with a click listener. If none exists it stops at
                // the topmost View, so it can return a view that does nothing on click rather than
                // null.
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        return null;
    }

    static View withDescription(View root, String description) {
        List<View> views = new ArrayList<>();
        collect(root, View.class, views);
        for (View v : views) {
            // A null description is compared as empty, and disabled views are skipped, so a
            // greyed-out view with the same description is never chosen.
            if (v.isEnabled() && description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
                return v;
            }
        }
        return null;
    }

    /** The window of the dialog shown last. */
    static View dialogRoot() {
        // getLatestDialog is null before any dialog has shown, so callers wait for a dialog first.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The editor's "save as" name dialog, reached through the save panel. */
    static View saveAsDialog(View root) throws Exception {
        View save = withDescription(root, "save");
        assertNotNull("save button", save);
        save.performClick();
        // The panel shows through the looper; the wait also needs its "save as" entry to be
        // present.
        waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && clickableWithText(dialogRoot(), "save as") != null);
        clickableWithText(dialogRoot(), "save as").performClick();
        idle();
        return dialogRoot();
    }

    static class Editor {
        final PhotoViewActivity activity;
        final TabbedContentLayout layout;
        final CurveHostView photo;

        Editor(PhotoViewActivity activity) {
            this.activity = activity;
            // Looked up once when the Editor is made; a window without a TabbedContentLayout makes
            // the next line throw NullPointerException.
            this.layout = find(activity.getWindow().getDecorView(), TabbedContentLayout.class);
            this.photo = layout.getPhotoView();
        }

        View root() {
            return activity.getWindow().getDecorView();
        }

        /** Selects the tab and waits for its tool (also for a tab without a tool surface). */
        void selectTab(String name) throws Exception {
            layout.selectTab(name);
            waitFor("tool " + name, () -> name.equals(photo.getToolName()));
        }

        ToolCanvasView openTab(String name) throws Exception {
            // Fails at once if the selected tab put no ToolCanvasView under the window.
            selectTab(name);
            ToolCanvasView canvas = find(root(), ToolCanvasView.class);
            assertNotNull("tool surface of " + name, canvas);
            return canvas;
        }

        /** The title bar's apply button, the confirmation (object tool) and back home. */
        void apply() throws Exception {
            View button = withDescription(root(), "common apply");
            assertNotNull("apply button", button);
            button.performClick();
            idle();
            // Only when the click did not already return to Home is a showing dialog's apply
            // button clicked as well.
            if (!"Home".equals(photo.getToolName())) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    View ok = clickableWithText(dialog.getWindow().getDecorView(), "common apply");
                    if (ok != null) {
                        ok.performClick();
                    }
                }
            }
            // If neither click leads back to Home, the wait times out and the test fails.
            waitFor("back home", () -> "Home".equals(photo.getToolName()));
        }
    }

    /** The launcher, started from its launch intent. */
    public static MainActivity launcher() {
        // The user has let the app read the photos before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        // The intent the package manager gives for launching this app's package, as a home screen
        // would use.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    static Editor startEditor(Uri uri) throws Exception {
        MainActivity main = launcher();
        MainActivity.openPhotoFor(main, uri, false, false);
        // Robolectric records activities that are started without running them, so the
        // PhotoViewActivity intent is taken from the shadow and built by hand.
        return startEditor(shadowOf(main).getNextStartedActivity());
    }

    /** The editor that next starts, once its photo is loaded. */
    static Editor startEditor(Intent next) throws Exception {
        // Built from the recorded intent, so the photo uri and extras reach the editor as they
        // would on a device.
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, next).setup().get();
        final Editor editor = new Editor(activity);
        waitFor("photo loaded", () -> editor.photo.isLoaded());
        return editor;
    }

}
