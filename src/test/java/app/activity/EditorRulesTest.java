/*
 * Checks editor rules through the real activity: the manual resize dialog's checks and a percent
 * resize, the limits in AspectRatioLinker.updateSizeLabel, crop by ratio and by free size, the
 * JPEG and WebP quality settings through save-as, and sharing with another app. Private fields
 * such as currentTab and manualButton are read by reflection. Dialogs are driven by finding views
 * by their text, and results are read from the photo view's resize size and bitmap size.
 */
package app.activity;

import static app.activity.EditorSupport.clickableWithText;
import static app.activity.EditorSupport.collect;
import static app.activity.EditorSupport.dialogRoot;
import static app.activity.EditorSupport.idle;
import static app.activity.EditorSupport.saveAsDialog;
import static app.activity.EditorSupport.startEditor;
import static app.activity.EditorSupport.waitFor;
import static app.activity.EditorSupport.withDescription;
import static app.activity.EditorSupport.writePhoto;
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.activity.EditorSupport.Editor;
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

    /** A gradient-like photo, so the encoders' quality makes a difference in size. */
    private static Uri makePhoto(String name, int w, int h) throws Exception {
        // Paints 4 x 4 blocks whose channels come from x and y, each masked to 0..255; for example
        // the block at x=4, y=0 is rgb(28, 52, 4). Neighbouring blocks differ, so a lower quality
        // setting visibly shrinks the encoded file.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                p.setColor(Color.rgb((x * 7 + y * 3) & 255, (x * 13) & 255, (y * 11 + x) & 255));
                c.drawRect(x, y, x + 4, y + 4, p);
            }
        }
        return Uri.fromFile(writePhoto(RuntimeEnvironment.getApplication().getFilesDir(), name, b));
    }

    /**
     * Returns the first visible TextView, in depth-first order, whose text begins with prefix, or
     * null; any such text counts, whatever follows the prefix.
     */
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

    /**
     * Reads TabbedContentLayout's private currentTab by reflection; if the field is renamed,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static Object currentTab(Editor e) throws Exception {
        Field f = TabbedContentLayout.class.getDeclaredField("currentTab");
        f.setAccessible(true);
        return f.get(e.layout);
    }

    @Test
    public void manualResizeRefusesEmptyAndZeroSizesAndTakesAPercent() throws Exception {
        Editor e = startEditor(makePhoto("resize.png", 400, 300));
        e.selectTab("Resize");
        // Field.get throws IllegalArgumentException unless the current tab is a ResizePanel, so
        // the Resize tab must already be selected.
        Field manual = ResizePanel.class.getDeclaredField("manualButton");
        manual.setAccessible(true);
        View manualButton = (View) manual.get(currentTab(e));
        manualButton.performClick();
        // The click shows the dialog through the looper, so the test polls until a dialog with an
        // apply button exists.
        waitFor("size dialog", () -> ShadowDialog.getLatestDialog() != null
                && clickableWithText(dialogRoot(), "common apply") != null);
        View dialog = dialogRoot();
        List<EditText> fields = new ArrayList<>();
        collect(dialog, EditText.class, fields);
        // Text fields come in depth-first order: the first is taken as the width and the second as
        // the height.
        EditText width = fields.get(0);
        EditText height = fields.get(1);
        View apply = clickableWithText(dialog, "common apply");

        // An empty width: refused, the dialog stays and shows the allowed range.
        width.setText("");
        idle();
        apply.performClick();
        idle();
        // A refused size keeps the dialog open and leaves the resize width at the photo's own 400.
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
        // Checked after the zero case: the dialog now shows a text starting with "1".
        assertNotNull("range shown", textStartingWith(dialog, "1"));

        // A real size is taken, and applying the tab gives the photo that size.
        width.setText("200");
        height.setText("150");
        idle();
        apply.performClick();
        idle();
        // An accepted size closes the dialog and sets the resize size, but the bitmap only changes
        // when the tab is applied below.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(200, e.photo.getResizeWidth());
        assertEquals(150, e.photo.getResizeHeight());
        e.apply();
        assertEquals(200, e.photo.getBitmapWidth());
        assertEquals(150, e.photo.getBitmapHeight());

        // A percent: 50 % of 200 x 150.
        e.selectTab("Resize");
        // The percent applies to the already resized 200 x 150 bitmap: 50 % gives 100 x 75.
        e.photo.setResizeByRatio(50f);
        e.apply();
        assertEquals(100, e.photo.getBitmapWidth());
        assertEquals(75, e.photo.getBitmapHeight());
    }

    @Test
    public void sizeCheckOfTheResizeAndFitDialogs() {
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        // A limit of 1,000,000 pixels.
        long max = 1000L * 1000L;
        // A zero or negative side is refused and makes the label visible.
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
        Editor e = startEditor(makePhoto("crop.png", 400, 300));
        e.selectTab("Crop");
        // The result keeps the full 400 width at 16:9: 400 * 9 / 16 = 225.
        e.photo.setCropRatio(16, 9);
        e.photo.setCropLocks(true, false);
        e.apply();
        assertEquals(400, e.photo.getBitmapWidth());
        assertEquals(225, e.photo.getBitmapHeight());
        e.selectTab("Crop");
        // With both locks off, the given 120 x 200 is taken as it is; 200 still fits the 225
        // height.
        e.photo.setCropLocks(false, false);
        e.photo.setCropSize(120, 200);
        e.apply();
        assertEquals(120, e.photo.getBitmapWidth());
        assertEquals(200, e.photo.getBitmapHeight());
        // Cancelling a tab leaves the photo as it was.
        e.selectTab("Crop");
        e.photo.setCropSize(50, 50);
        // Selecting Home on the layout, instead of using the apply button, leaves the pending 50 x
        // 50 crop unused.
        e.layout.selectTab("Home");
        waitFor("home", () -> "Home".equals(e.photo.getToolName()));
        assertEquals(120, e.photo.getBitmapWidth());
    }

    /**
     * Writes the format into the database before the dialog opens. The first field is the folder
     * and the second the name. The expected file gets .jpg for JPEG and .webp for anything else,
     * so only JPEG or WEBP may be passed. The save can finish after the click, so the method polls
     * for a non-empty file.
     */
    private static File saveAs(Editor e, String format, String name) throws Exception {
        AppDatabase.getInstance().putString("Home.Save.Format", format);
        View nameDialog = saveAsDialog(e.root());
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
        Editor e = startEditor(makePhoto("quality.png", 200, 160));
        // Only file sizes are compared, so the same photo saved at 30 must come out strictly
        // smaller than at 100.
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
        // inJustDecodeBounds reads only the header; the WebP keeps 200 x 160, so quality changes
        // only the encoding and not the size.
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
        // The provider's roots (and ProviderHelper's context) are kept from the first test that
        // used them; this test's folders are new.
        org.robolectric.util.ReflectionHelpers.setStaticField(app.provider.ProviderHelper.class, "instance", null);
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        Context app = RuntimeEnvironment.getApplication();
        // An app that takes shared images.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName target = new ComponentName("org.example.viewer", "org.example.viewer.Receive");
        pm.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(target, filter);

        Editor e = startEditor(makePhoto("share.png", 90, 60));
        // PNG for the saved copy.
        AppDatabase.getInstance().putString("Home.Save.Format", "PNG");
        // The editor takes shared images too: it is hidden from the list, as a user can.
        AppDatabase.getInstance().putString("SaveMethodShare.HiddenApps",
                new ComponentName(app, PhotoViewActivity.class).flattenToShortString());
        // The path a user takes: the save button, then the save panel's share entry, then the app
        // list in a recycler view.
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
        // The editor is hidden from the list, so the first row is taken to be the added receiver;
        // the component check below confirms it.
        lists.get(0).getChildAt(0).performClick();

        final Intent[] sent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in sent on
        // the same call that finds it.
        waitFor("share intent", () -> (sent[0] = shadowOf(e.activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals(target, sent[0].getComponent());
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // A content uri with the read grant flag lets the receiver open the file through the
        // provider instead of by path.
        assertEquals("content", stream.getScheme());
        assertTrue((sent[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file, the copy the uri names in the app's share folder, is the saved photo.
        File copy = new File(app.getExternalFilesDir(null), "share/" + stream.getLastPathSegment());
        // The share folder may sit under the external or the internal files dir, so the external
        // one is tried first.
        if (!copy.isFile()) {
            copy = new File(app.getFilesDir(), "share/" + stream.getLastPathSegment());
        }
        assertTrue(copy.getPath(), copy.isFile());
        try (InputStream in = new FileInputStream(copy)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            // The shared copy decodes to the source's 90 x 60.
            assertEquals(90, shared.getWidth());
            assertEquals(60, shared.getHeight());
        }
    }
}
