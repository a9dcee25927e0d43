/*
 * Checks, under Robolectric with native graphics, the rules the tool jobs depend on: the GIF and
 * JPEG encoders, background task callbacks, ZIP charsets, PDF page settings, save error paths and
 * MediaItem state. Each test builds its input in the app's cache or external files directory, runs
 * the real code and reads the result back. It borrows decode and waitFor from ToolJobsTest, the
 * second to poll for results that arrive on another thread. The tests share nothing but those
 * directories and the file names they reuse.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.activity.ToolJobsTest.decode;
import static app.activity.ToolJobsTest.waitFor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.dialog.StorageFileChecker;
import app.pdf.Settings2;
import app.storage.BackgroundTask;
import archive.ZipWriter;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.SuffixButton;

/**
 * The rules the tools' jobs rest on: the GIF and JPEG encoders, the background task's reports,
 * the ZIP comment charset, the PDF page settings, and the error paths (a file that exists, a
 * source that is missing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a w×h ARGB_8888 bitmap whose left half is painted opaque red and whose right half is
     * left as created, which the tests read as alpha 0; for 40×20, columns 0–19 are red and
     * columns 20–39 are transparent.
     */
    private Bitmap halfTransparent(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, w / 2f, h, p);
        return b;
    }

    @Test
    public void gifKeepsColoursAndMakesLowAlphaTransparent() throws Exception {
        File gif = new File(context.getCacheDir(), "still.gif");
        Settings2 settings = new Settings2();
        // With a threshold of 128, the fully transparent right half must come out transparent
        // while the opaque red half keeps its exact colour.
        Settings2.putInt(settings, "Gif:MinOpaqueAlpha", 128);
        // The assertions sample only x=5, in the red half, and x=35, in the transparent half, both
        // on row 10.
        LBitmapCodec.saveBitmap(halfTransparent(40, 20), gif.getPath(), LBitmapCodec.ImageFormat.GIF, 100, Color.WHITE, settings);
        Bitmap b = decode(gif.getPath());
        assertEquals(40, b.getWidth());
        assertEquals(Color.RED, b.getPixel(5, 10));
        assertEquals(0, Color.alpha(b.getPixel(35, 10)));
    }

    @Test
    public void jpegIsLaidOverBackgroundAndCarriesComment() throws Exception {
        File jpg = new File(context.getCacheDir(), "bg.jpg");
        // Settings may be null here; JPEG has no alpha, so the green background must fill the
        // transparent half, and the loose thresholds below allow for lossy compression.
        LBitmapCodec.saveBitmap(halfTransparent(40, 20), jpg.getPath(), LBitmapCodec.ImageFormat.JPEG, 95, Color.GREEN, null);
        Bitmap b = decode(jpg.getPath());
        int right = b.getPixel(35, 10);
        assertTrue(Color.green(right) > 200 && Color.red(right) < 60);
        byte[] data = Files.readAllBytes(jpg.toPath());
        // Bytes 0–1 are the JPEG start-of-image marker, so a comment segment (FF FE) must follow
        // it immediately.
        assertEquals((byte) 0xFF, data[2]);
        assertEquals((byte) 0xFE, data[3]);
        // ISO-8859-1 maps every byte to one char, so the whole file can be searched as text
        // without decode errors.
        assertTrue(new String(data, StandardCharsets.ISO_8859_1).contains("Created by Photo Editor"));
    }

    @Test
    public void backgroundTaskReportsProgressInOrderThenCancel() throws Exception {
        // The latch holds the worker inside doInBackground until after cancel(), so the cancel is
        // sure to land while the task is still running.
        final CountDownLatch go = new CountDownLatch(1);
        final ArrayList<Object> seen = new ArrayList<>();
        BackgroundTask task = new BackgroundTask("Test") {
            @Override
            protected void doInBackground() {
                publishProgress(1);
                publishProgress(2);
                try {
                    go.await();
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            protected void onProgressUpdate(Object value) {
                seen.add(value);
            }

            @Override
            protected void onPostExecute() {
                seen.add("done");
            }

            @Override
            protected void onCancelled() {
                seen.add("cancelled");
            }
        };
        // Calling cancel() right after execute() decides the ending: the expected list ends with
        // the cancelled callback and never with "done".
        task.execute();
        task.cancel();
        assertTrue(task.isCancelled());
        go.countDown();
        // Callbacks arrive asynchronously, so the test polls until two progress values and one
        // ending have been recorded.
        waitFor(() -> seen.size() == 3);
        assertEquals(Arrays.asList((Object) 1, 2, "cancelled"), seen);
    }

    @Test
    public void zipCommentUsesChosenCharset() throws Exception {
        File zip = new File(context.getCacheDir(), "latin.zip");
        // The comment and the entry name both contain non-ASCII letters, so reading them back with
        // ISO-8859-1 matches only if the writer encoded them in that charset.
        ZipWriter writer = new ZipWriter(new FileOutputStream(zip));
        writer.start("café", "ISO-8859-1");
        writer.addStream(new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 }), "été.bin", new Date(), 0);
        writer.finish();
        // finish() writes the central directory and the archive comment; close() then releases the
        // stream.
        writer.close();
        try (ZipFile z = new ZipFile(zip, Charset.forName("ISO-8859-1"))) {
            assertEquals("café", z.getComment());
            assertNotNull(z.getEntry("été.bin"));
        }
    }

    @Test
    public void pdfOptionsWritePageSizeAndAreKept() {
        ToolPdfActivity activity = Robolectric.buildActivity(ToolPdfActivity.class).setup().get();
        Settings2 settings = new Settings2();
        // Building the view alone must already write the default page values into the settings
        // object.
        PdfOptionsView view = new PdfOptionsView(activity, "Test.PdfPage", settings);
        // A4 (8.3 x 11.7 in) in points, fitted, no margin.
        assertEquals(598, Settings2.getInt(settings, "Pdf:PageWidth", 0));
        assertEquals(842, Settings2.getInt(settings, "Pdf:PageHeight", 0));
        assertEquals(0, Settings2.getInt(settings, "Pdf:ScaleMode", -1));
        assertEquals(0, Settings2.getInt(settings, "Pdf:Margin", -1));
        // saveState keeps the choices under "Test.PdfPage" outside this Settings2, so a second
        // view given an empty settings object gets the same width back.
        view.saveState();
        Settings2 again = new Settings2();
        new PdfOptionsView(activity, "Test.PdfPage", again);
        assertEquals(598, Settings2.getInt(again, "Pdf:PageWidth", 0));
    }

    @Test
    public void existingFileIsNotOverwrittenWithoutOverwrite() throws Exception {
        ToolCropPuzzleActivity activity = Robolectric.buildActivity(ToolCropPuzzleActivity.class).setup().get();
        BitmapHolder holder = new BitmapHolder(activity);
        holder.setBitmap(halfTransparent(20, 20));
        File out = new File(context.getExternalFilesDir(null), "exists");
        // The directory is emptied first so that the first run starts with no piece and can
        // succeed.
        out.mkdirs();
        for (File f : out.listFiles()) {
            f.delete();
        }
        // Two identical runs write the same "piece.png": the first creates it, and the second
        // meets the existing file with the false flag passed below.
        for (int run = 0; run < 2; run++) {
            // state[0] marks that onStateChanged has been called, and state[1] holds its hasErrors
            // value.
            final boolean[] state = { false, false };
            final StringBuilder log = new StringBuilder();
            new CropPuzzleSaveTask(activity, holder, 20, 20, "piece.png", out.getPath(), "{#name#}",
                    new SuffixButton.FormatItem("_", 1, new SuffixButton.NumericFormat()), false,
                    new StorageFileChecker(), LBitmapCodec.ImageFormat.PNG, 100, Color.WHITE, new Settings2(),
                    new CropPuzzleSaveTask.TaskCallback() {
                        @Override
                        public void onProgress(int percent, CharSequence journal) {
                            log.append(journal);
                        }

                        @Override
                        public void onStateChanged(boolean hasErrors, String firstWarning, boolean cancelled) {
                            state[0] = true;
                            state[1] = hasErrors;
                        }
                    }).execute();
            waitFor(() -> state[0]);
            // The second run finds the piece of the first and stops with the error.
            assertEquals(run == 1, state[1]);
            // In both runs exactly one file exists, so the second run added no suffixed copy
            // beside the first.
            assertEquals(1, out.list().length);
            if (run == 1) {
                // The journal must contain the app string with resource id 259; the log is passed
                // as the assertion message so that a failure shows what was written.
                assertTrue(log.toString(), log.toString().contains(util.ResourceUtils.getString(activity, 259)));
            }
        }
    }

    @Test
    public void missingSourceEndsZipWithError() throws Exception {
        ToolZipActivity activity = Robolectric.buildActivity(ToolZipActivity.class).setup().get();
        ArrayList<MediaItem> items = new ArrayList<>();
        // The source path is never created, so the job cannot read it; the helper's result is
        // expected to be non-null in that case.
        items.add(new MediaItem(new File(context.getCacheDir(), "missing.png").getPath(), null, 0));
        assertNotNull(ToolJobsTest.zip(activity, items, new File(context.getCacheDir(), "bad.zip"), 6, null));
    }

    @Test
    public void mediaItemKeepsItsStateAndUnknownTaskIsNone() {
        // Only the original gets tag 7, and the restored item starts with 0, so reading 7 back
        // shows that the tag travels in the state string.
        MediaItem item = new MediaItem("/sdcard/a.png", null, 7);
        item.rotation = 90;
        item.selected = true;
        item.displayName = "a picture.png";
        MediaItem back = new MediaItem("/sdcard/a.png", null, 0);
        // The state is parsed with Locale.US; the space in displayName must survive the round
        // trip.
        back.fromStateString(item.toStateString(), Locale.US);
        assertEquals(7, back.tag);
        assertEquals(90, back.rotation);
        assertTrue(back.selected);
        assertFalse(back.extracted);
        assertEquals("a picture.png", back.displayName);
        // An unknown task name gives null rather than a task.
        assertNull(BatchTaskInfo.createTaskByName(context, "NoSuchTask"));
    }
}
