package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.curve.CurveHostView;
import app.dialog.AppSettings;
import app.database.AppDatabase;

/**
 * The rules the editor's jobs rest on: the manual resize dialog refuses an empty or zero size
 * (and takes a percent), the size check of the resize and fit dialogs, crop ratios, the
 * quality a photo is saved with, and sharing the saved photo with another app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {

    private static Uri makePhoto(String name, int w, int h) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        // A gradient-like pattern, so the encoders' quality makes a difference in size.
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                p.setColor(Color.rgb((x * 7 + y * 3) & 255, (x * 13) & 255, (y * 11 + x) & 255));
                c.drawRect(x, y, x + 4, y + 4, p);
            }
        }
        File f = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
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

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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

    private static View clickableWithText(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        for (TextView t : texts) {
            if (text.contentEquals(t.getText())) {
                View v = t;
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        return null;
    }

    private static View textStartingWith(View root, String prefix) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        for (TextView t : texts) {
            if (t.getText().toString().startsWith(prefix)) {
                return t;
            }
        }
        return null;
    }

    private static View withDescription(View root, String description) {
        List<View> views = new ArrayList<>();
        collect(root, View.class, views);
        for (View v : views) {
            if (v.isEnabled() && description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) {
                return v;
            }
        }
        return null;
    }

    private static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static final class Editor {
        final PhotoViewActivity activity;
        final TabbedContentLayout layout;
        final CurveHostView photo;

        Editor(PhotoViewActivity activity) {
            this.activity = activity;
            List<TabbedContentLayout> layouts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), TabbedContentLayout.class, layouts);
            this.layout = layouts.get(0);
            this.photo = layout.getPhotoView();
        }

        View root() {
            return activity.getWindow().getDecorView();
        }

        void openTab(String name) throws Exception {
            layout.selectTab(name);
            waitFor("tool " + name, () -> name.equals(photo.getToolName()));
        }

        Object currentTab() throws Exception {
            Field f = TabbedContentLayout.class.getDeclaredField("currentTab");
            f.setAccessible(true);
            return f.get(layout);
        }

        void apply() throws Exception {
            View button = withDescription(root(), "common apply");
            assertNotNull("apply button", button);
            button.performClick();
            waitFor("back home", () -> "Home".equals(photo.getToolName()));
        }
    }

    private static Editor open(Uri uri) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        MainActivity.openPhotoFor(main, uri, false, false);
        Intent next = shadowOf(main).getNextStartedActivity();
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, next).setup().get();
        final Editor editor = new Editor(activity);
        waitFor("photo loaded", () -> editor.photo.isLoaded());
        return editor;
    }

    @Test
    public void manualResizeRefusesEmptyAndZeroSizesAndTakesAPercent() throws Exception {
        Editor e = open(makePhoto("resize.png", 400, 300));
        e.openTab("Resize");
        Field manual = ResizePanel.class.getDeclaredField("manualButton");
        manual.setAccessible(true);
        View manualButton = (View) manual.get(e.currentTab());
        manualButton.performClick();
        waitFor("size dialog", () -> ShadowDialog.getLatestDialog() != null
                && clickableWithText(dialogRoot(), "common apply") != null);
        View dialog = dialogRoot();
        List<EditText> fields = new ArrayList<>();
        collect(dialog, EditText.class, fields);
        EditText width = fields.get(0);
        EditText height = fields.get(1);
        View apply = clickableWithText(dialog, "common apply");

        // An empty width: refused, the dialog stays and shows the allowed range.
        width.setText("");
        idle();
        apply.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(400, e.photo.getResizeWidth());

        // A zero size: refused the same way.
        width.setText("0");
        height.setText("0");
        idle();
        apply.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(400, e.photo.getResizeWidth());
        assertNotNull("range shown", textStartingWith(dialog, "1"));

        // A real size is taken, and applying the tab gives the photo that size.
        width.setText("200");
        height.setText("150");
        idle();
        apply.performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(200, e.photo.getResizeWidth());
        assertEquals(150, e.photo.getResizeHeight());
        e.apply();
        assertEquals(200, e.photo.getBitmapWidth());
        assertEquals(150, e.photo.getBitmapHeight());

        // A percent: 50 % of 200 x 150.
        e.openTab("Resize");
        e.photo.setResizeByRatio(50f);
        e.apply();
        assertEquals(100, e.photo.getBitmapWidth());
        assertEquals(75, e.photo.getBitmapHeight());
    }

    @Test
    public void sizeCheckOfTheResizeAndFitDialogs() {
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        long max = 1000L * 1000L;
        assertFalse(AspectRatioLinker.updateSizeLabel(label, 0, 100, max));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertFalse(AspectRatioLinker.updateSizeLabel(label, 100, 0, max));
        assertFalse(AspectRatioLinker.updateSizeLabel(label, -5, 100, max));
        // Over the pixel limit, or a side over 30000: refused.
        assertFalse(AspectRatioLinker.updateSizeLabel(label, 2000, 1000, max));
        assertFalse(AspectRatioLinker.updateSizeLabel(label, 30001, 1, max));
        // Inside the limits: taken, and the label hidden.
        assertTrue(AspectRatioLinker.updateSizeLabel(label, 1000, 1000, max));
        assertEquals(View.INVISIBLE, label.getVisibility());
    }

    @Test
    public void cropKeepsFixedRatiosAndFreeSizes() throws Exception {
        Editor e = open(makePhoto("crop.png", 400, 300));
        e.openTab("Crop");
        e.photo.setCropRatio(16, 9);
        e.photo.setCropLocks(true, false);
        e.apply();
        assertEquals(400, e.photo.getBitmapWidth());
        assertEquals(225, e.photo.getBitmapHeight());
        e.openTab("Crop");
        e.photo.setCropLocks(false, false);
        e.photo.setCropSize(120, 200);
        e.apply();
        assertEquals(120, e.photo.getBitmapWidth());
        assertEquals(200, e.photo.getBitmapHeight());
        // Cancelling a tab leaves the photo as it was.
        e.openTab("Crop");
        e.photo.setCropSize(50, 50);
        e.layout.selectTab("Home");
        waitFor("home", () -> "Home".equals(e.photo.getToolName()));
        assertEquals(120, e.photo.getBitmapWidth());
    }

    private static File saveAs(Editor e, String format, String name) throws Exception {
        AppDatabase.getInstance().putString("Home.Save.Format", format);
        View save = withDescription(e.root(), "save");
        assertNotNull("save button", save);
        save.performClick();
        waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && clickableWithText(dialogRoot(), "save as") != null);
        clickableWithText(dialogRoot(), "save as").performClick();
        idle();
        View nameDialog = dialogRoot();
        List<EditText> fields = new ArrayList<>();
        collect(nameDialog, EditText.class, fields);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "quality");
        fields.get(0).setText(dir.getAbsolutePath());
        fields.get(1).setText(name);
        clickableWithText(nameDialog, "save").performClick();
        final File out = new File(dir, name + (format.equals("JPEG") ? ".jpg" : ".webp"));
        waitFor("saved " + name, () -> out.isFile() && out.length() > 0);
        return out;
    }

    @Test
    public void savesWithTheChosenQuality() throws Exception {
        Editor e = open(makePhoto("quality.png", 200, 160));
        AppSettings.setJpegQuality(30);
        File lowJpeg = saveAs(e, "JPEG", "low");
        AppSettings.setJpegQuality(100);
        File highJpeg = saveAs(e, "JPEG", "high");
        assertTrue(lowJpeg.length() + " < " + highJpeg.length(), lowJpeg.length() < highJpeg.length());

        AppSettings.setWebpQuality(30);
        File lowWebp = saveAs(e, "WEBP", "low");
        AppSettings.setWebpQuality(100);
        File highWebp = saveAs(e, "WEBP", "high");
        assertTrue(lowWebp.length() + " < " + highWebp.length(), lowWebp.length() < highWebp.length());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(lowWebp)) {
            BitmapFactory.decodeStream(in, null, opts);
        }
        assertEquals(200, opts.outWidth);
        assertEquals(160, opts.outHeight);
    }

    @Test
    public void sharesTheSavedPhotoWithAnotherApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An app that takes shared images.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName target = new ComponentName("org.example.viewer", "org.example.viewer.Receive");
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(target, filter);

        Editor e = open(makePhoto("share.png", 90, 60));
        AppDatabase.getInstance().putString("Home.Save.Format", "PNG");
        withDescription(e.root(), "save").performClick();
        waitFor("save panel", () -> ShadowDialog.getLatestDialog() != null
                && clickableWithText(dialogRoot(), "save share") != null);
        clickableWithText(dialogRoot(), "save share").performClick();
        waitFor("app list", () -> {
            List<RecyclerView> lists = new ArrayList<>();
            collect(dialogRoot(), RecyclerView.class, lists);
            return !lists.isEmpty() && lists.get(0).getChildCount() > 0;
        });
        List<RecyclerView> lists = new ArrayList<>();
        collect(dialogRoot(), RecyclerView.class, lists);
        lists.get(0).getChildAt(0).performClick();

        final Intent[] sent = new Intent[1];
        waitFor("share intent", () -> (sent[0] = shadowOf(e.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals(target, sent[0].getComponent());
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertEquals("content", stream.getScheme());
        assertTrue((sent[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file, the copy the uri names in the app's share folder, is the saved photo.
        File copy = new File(app.getExternalFilesDir(null), "share/" + stream.getLastPathSegment());
        if (!copy.isFile()) {
            copy = new File(app.getFilesDir(), "share/" + stream.getLastPathSegment());
        }
        assertTrue(copy.getPath(), copy.isFile());
        try (InputStream in = new FileInputStream(copy)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(90, shared.getWidth());
            assertEquals(60, shared.getHeight());
        }
    }
}
