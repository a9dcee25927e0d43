/*
 * Drives each tool of the Tools screen and the Batch screen end to end under Robolectric.
 * toolIntent walks from MainActivity's tile to the Tools screen and clicks the ActionTile tagged
 * with the tool's index, and start builds the target activity from the intent it returns. Most
 * tests then run the tool's background task directly. Its listener writes into a one-element
 * array, and waitFor pumps the main looper until that flag or the expected output files appear.
 * Outputs land in folders that dir empties first and are checked by decoding bytes, reading ZIP
 * entries or scanning PDF text. field and invoke reach private state by reflection.
 */
package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.dialog.StorageFileChecker;
import app.pdf.Settings2;
import lib.image.bitmap.FrameExtractor;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfDocumentRenderer;
import lib.image.bitmap.SvgImageSource;
import lib.widget.SuffixButton;
import platform.PdfRendererStandIn;

/**
 * The jobs of the Tools screen and of Batch, run from the launcher's tiles on images made here,
 * through the tools' own activities and tasks: crop puzzle, ZIP, PDF, PDF capture, GIF, GIF
 * frames, compare, SVG rasterizer and a batch operation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolJobsTest {

    /**
     * Sources are written to this context's cache folder and outputs to its external files folder,
     * so the two never mix in the file counts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // -------------------------------------------------------------------------------------------
    // Helpers

    static void idle() {
        // Work that tasks post to the main thread runs here, so every wait in this class goes
        // through idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their steps). */
    /** Runs the zip tool's save task on the items; its end message (null when it went well). */
    static String zip(ToolZipActivity activity, ArrayList<MediaItem> items, File zip, int level, String comment)
            throws Exception {
        // The "running" sentinel tells a task still running apart from one that finished with a
        // null message. The one-element array lets the anonymous listener write a value the method
        // can read after the wait.
        final String[] result = { "running" };
        new ZipSaveTask(activity, items, Uri.fromFile(zip), level, comment, "UTF-8", new ZipSaveTask.Listener() {
            @Override
            public void onProgress(int progress, CharSequence message) {
            }

            @Override
            public void onComplete(String message, String detail, boolean cancelled) {
                // A null message means the save went well, which the ZIP test asserts.
                result[0] = message;
            }
        }).execute();
        waitFor(() -> !"running".equals(result[0]));
        return result[0];
    }

    /**
     * Polls for up to 20 seconds. Each round idles the main looper before testing the condition,
     * so callbacks posted since the last round are already seen. The 10 ms sleep lets background
     * threads progress between rounds, and a timeout throws AssertionError.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Pre-order depth-first walk: a matching parent is added before its children. The same out
     * list is filled and returned, so callers can pass a fresh list and use the result inline.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** An image with four coloured quarters, as PNG. */
    File image(String name, int w, int h, int color) throws Exception {
        // The whole bitmap is filled with the given colour, then the top-left quarter is painted
        // blue. For 300 x 200 the blue part is 0..150 by 0..100, and the rest keeps the given
        // colour.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(color);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        c.drawRect(0, 0, w / 2f, h / 2f, p);
        // The ZIP test reads sources back from the cache folder by entry name, so the name must be
        // a plain file name.
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Only the files directly inside the folder are deleted, so later counts such as
     * out.list().length see just this run's outputs.
     */
    File dir(String name) {
        File d = new File(context.getExternalFilesDir(null), name);
        d.mkdirs();
        for (File f : d.listFiles()) {
            f.delete();
        }
        return d;
    }

    /**
     * The path-only MediaItem has a null Uri. loadInfo with a fixed US locale fills its info
     * before the item is handed to a task.
     */
    static MediaItem item(File f) {
        MediaItem m = new MediaItem(f.getPath(), null, 0);
        m.loadInfo(RuntimeEnvironment.getApplication(), java.util.Locale.US);
        return m;
    }

    /** The intent a tile of the Tools screen starts, after MainActivity started the Tools screen. */
    public static Intent toolIntent(int tile) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The main screen tile labelled by string resource 218 must start ToolActivity, which the
        // assertion below checks.
        View tools = tileWithLabel(main, 218);
        tools.performClick();
        idle();
        Intent toTools = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolActivity.class.getName(), toTools.getComponent().getClassName());
        ToolActivity toolScreen = Robolectric.buildActivity(ToolActivity.class, toTools).setup().get();
        idle();
        // Tiles are matched by an Integer tag equal to the index, so tile numbers follow the class
        // order in toolsScreenStartsEveryTool.
        List<ActionTile> tiles = find(toolScreen.getWindow().getDecorView(), ActionTile.class, new ArrayList<ActionTile>());
        for (ActionTile t : tiles) {
            if (Integer.valueOf(tile).equals(t.getTag())) {
                t.performClick();
                idle();
                Intent intent = shadowOf(toolScreen).getNextStartedActivity();
                // Every tool started from this screen is expected to carry FROM_TOOL_ACTIVITY set
                // to true.
                assertTrue(intent.getBooleanExtra("FROM_TOOL_ACTIVITY", false));
                return intent;
            }
        }
        throw new AssertionError("no tile " + tile);
    }

    static View tileWithLabel(Activity activity, int stringId) {
        // Takes the first TextView whose text equals the label and climbs to the nearest ancestor
        // with a click listener. If none has one, the climb stops at the topmost View and returns
        // it.
        String label = util.ResourceUtils.getString(activity, stringId);
        for (TextView t : find(activity.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            if (label.contentEquals(t.getText())) {
                View v = t;
                while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                return v;
            }
        }
        throw new AssertionError("no tile " + label);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks the target class before building the activity, so a wrong tile index fails with
        // both class names instead of a cast error.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // -------------------------------------------------------------------------------------------
    // Jobs

    @Test
    public void toolsScreenStartsEveryTool() {
        // The position in this array is the tile tag, so indexes 0 to 9 must keep this order.
        Class<?>[] tools = { ToolCropPuzzleActivity.class, ToolZipActivity.class, ToolPdfActivity.class,
                ToolGifActivity.class, ToolGifFrameActivity.class, ToolCompareActivity.class,
                ToolWebCaptureActivity.class, ToolVideoCaptureActivity.class, ToolPdfCaptureActivity.class,
                ToolSvgRasterizerActivity.class };
        for (int i = 0; i < tools.length; i++) {
            assertEquals(tools[i].getName(), toolIntent(i).getComponent().getClassName());
        }
    }

    @Test
    public void cropPuzzleCutsImageIntoGridAndSavesPieces() throws Exception {
        ToolCropPuzzleActivity activity = start(ToolCropPuzzleActivity.class, toolIntent(0));
        File src = image("puzzle.png", 300, 200, Color.RED);
        final CropPuzzleView view = ToolCropPuzzleActivity.getCropView(activity);
        view.loadImageAsync(Uri.fromFile(src));
        // The apply button is the last child of the content view. The wait below treats it
        // becoming enabled as the sign that the image has finished loading.
        final ViewGroup buttons = (ViewGroup) activity.getContentView();
        final View apply = buttons.getChildAt(buttons.getChildCount() - 1);
        waitFor(() -> apply.isEnabled());

        final File out = dir("puzzle");
        // Pieces are named from the "{#name#}" pattern with a numeric suffix starting at 1, and
        // the background is opaque white.
        view.createAndRunTask(out.getPath(), "{#name#}",
                new SuffixButton.FormatItem("_", 1, new SuffixButton.NumericFormat()), true,
                new StorageFileChecker(), LBitmapCodec.ImageFormat.PNG, 100, 0xFFFFFFFF, new Settings2());
        // The default grid is 3 x 3: nine pieces of 100 x 66.
        waitFor(() -> out.list().length == 9 && decodable(out));
        // 200 / 3 truncates to 66, so every piece must have exactly that height. decodable in the
        // wait above ensures none was still being written.
        for (File piece : out.listFiles()) {
            Bitmap b = decode(piece.getPath());
            assertEquals(100, b.getWidth());
            assertEquals(66, b.getHeight());
        }
    }

    @Test
    public void zipPacksImagesWithComment() throws Exception {
        ToolZipActivity activity = start(ToolZipActivity.class, toolIntent(1));
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(
                item(image("z1.png", 20, 20, Color.RED)), item(image("z2.png", 30, 10, Color.GREEN))));
        File zip = new File(dir("zip"), "a.zip");
        // The task runs at level 9 and must report a null message on success.
        assertNull(zip(activity, items, zip, 9, "two images"));
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals("two images", z.getComment());
            List<String> names = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                names.add(entry.getName());
                try (InputStream in = z.getInputStream(entry)) {
                    // Each stored entry is compared byte for byte with its source in the cache
                    // folder, looked up by the entry's name.
                    assertArrayEquals(Files.readAllBytes(new File(context.getCacheDir(), entry.getName()).toPath()),
                            in.readAllBytes());
                }
            }
            // Entries must appear in the order of the items list.
            assertEquals(Arrays.asList("z1.png", "z2.png"), names);
        }
    }

    /** Writes a PDF of the images through the PDF tool; returns its text. */
    String makePdf(File pdf, ArrayList<MediaItem> items, ArrayList<String> groups, Settings2 settings) throws Exception {
        ToolPdfActivity activity = start(ToolPdfActivity.class, toolIntent(2));
        final String[] result = { "running" };
        // The temporary file path given here points into the cache folder, next to the sources.
        new PdfConversionTask(activity, items, groups, Uri.fromFile(pdf), 90, 0xFFFFFFFF, settings, false, 72,
                new File(context.getCacheDir(), "tool-pdf.tmp").getPath(), new PdfConversionTask.Callback() {
                    @Override
                    public void onProgress(int progress, CharSequence log) {
                    }

                    @Override
                    public void onComplete(String errorMessage, String errorId, boolean canceled) {
                        result[0] = errorMessage;
                    }
                }).execute();
        waitFor(() -> !"running".equals(result[0]));
        assertNull(result[0]);
        // ISO-8859-1 maps each byte to one char, so text searches and indexes over the binary PDF
        // stay aligned with its bytes.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pdfOfImagesWithPageSizeMarginsAndOrder() throws Exception {
        MediaItem first = item(image("p1.png", 400, 300, Color.RED));
        MediaItem second = item(image("p2.png", 300, 400, Color.GREEN));
        second.tag = 1;
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(first, second));
        Settings2 settings = new Settings2();
        Settings2.putInt(settings, "Pdf:PageWidth", 400);
        Settings2.putInt(settings, "Pdf:PageHeight", 500);
        Settings2.putInt(settings, "Pdf:Margin", 50);
        String text = makePdf(new File(dir("pdf"), "a.pdf"), items, new ArrayList<>(Arrays.asList("", "Part B")), settings);
        assertTrue(text.startsWith("%PDF-"));
        // The trailing slash keeps "/Type/Pages" of the page tree from matching, so only the two
        // page objects count.
        assertEquals(2, count(text, "/Type/Page/"));
        assertEquals(2, count(text, "/MediaBox[0 0 400 500]"));
        assertTrue(text.contains("/Count 2>>"));
        assertTrue(text.contains("/Outlines"));
        // Pages in list order: the first page's image is the first image object.
        assertTrue(text.indexOf("/I0 Do") < text.indexOf("/I1 Do"));
    }

    /** Whether every file of the folder is a whole image (a task may still be writing one). */
    static boolean decodable(File dir) throws Exception {
        // Returns true for an empty folder, which is why callers also check the file count.
        for (File f : dir.listFiles()) {
            if (decode(f.getPath()) == null) {
                return false;
            }
        }
        return true;
    }

    /** Decodes the image file from its bytes. */
    static Bitmap decode(String path) throws Exception {
        // Decoding from the bytes read yields null when the file is not a whole image, for example
        // while it is still being written.
        byte[] data = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The search restarts one char after each hit, so overlapping hits count: "aa" occurs twice in
     * "aaa".
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    @Test
    public void pdfCaptureSavesPagesAsImages() throws Exception {
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(item(image("c1.png", 100, 100, Color.RED)),
                item(image("c2.png", 100, 100, Color.GREEN)), item(image("c3.png", 100, 100, Color.BLUE))));
        Settings2 settings = new Settings2();
        // Gives 144 x 72 point pages for the three images.
        Settings2.putInt(settings, "Pdf:PageWidth", 144);
        Settings2.putInt(settings, "Pdf:PageHeight", 72);
        File pdf = new File(dir("capture-in"), "doc.pdf");
        makePdf(pdf, items, new ArrayList<>(Arrays.asList("")), settings);

        final ToolPdfCaptureActivity activity = start(ToolPdfCaptureActivity.class, toolIntent(8));
        activity.openPdf(Uri.fromFile(pdf), null);
        // The activity's private "document" field is the renderer the save task is handed below.
        final PdfDocumentRenderer renderer = (PdfDocumentRenderer) field(activity, "document");
        // isReady turns true before the open's first page is rendered; the save button only once
        // that render is done, so the save task does not share the engine with it.
        waitFor(() -> activity.saveButton.isEnabled());
        // Three images made three pages.
        assertEquals(3, renderer.getPageCount());

        final File out = dir("capture");
        final boolean[] done = { false };
        new PdfCaptureSaveTask(activity, renderer, 1, 2, out.getPath(), "{#name#}",
                new SuffixButton.FormatItem("_", 1, new SuffixButton.NumericFormat()), true, new StorageFileChecker(),
                LBitmapCodec.ImageFormat.PNG, 100, 0xFFFFFFFF, new Settings2(), new PdfCaptureSaveTask.ProgressListener() {
                    @Override
                    public void onProgress(int percent, CharSequence message) {
                    }

                    @Override
                    public void onStateChanged(boolean hasErrors, String firstErrorTitle, boolean finished) {
                        assertTrue(!hasErrors && finished);
                        done[0] = true;
                    }
                }).execute();
        waitFor(() -> done[0]);
        // Pages 2 and 3 (indexes 1 and 2), 144 x 72 points at 72 dpi.
        String[] names = out.list();
        // Sorting puts the lower numeric suffix first, so names[0] is the output for page index 1.
        Arrays.sort(names);
        assertEquals(2, names.length);
        Bitmap page2 = decode(new File(out, names[0]).getPath());
        assertEquals(144, page2.getWidth());
        assertEquals(72, page2.getHeight());
        // The pixel must equal the colour that PdfRendererStandIn.pageColor gives for page index
        // 1.
        assertEquals(PdfRendererStandIn.pageColor(1), page2.getPixel(10, 10));
    }

    @Test
    public void pdfCaptureKeepsShownPageWhenAPageFailsToRender() throws Exception {
        // With a single image the PDF has one page, so index 1 below names a page that does not
        // exist.
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(item(image("f1.png", 100, 100, Color.RED))));
        File pdf = new File(dir("capture-fail"), "doc.pdf");
        makePdf(pdf, items, new ArrayList<>(Arrays.asList("")), new Settings2());

        final ToolPdfCaptureActivity activity = start(ToolPdfCaptureActivity.class, toolIntent(8));
        activity.openPdf(Uri.fromFile(pdf), null);
        waitFor(() -> activity.saveButton.isEnabled());
        PdfDocumentRenderer renderer = (PdfDocumentRenderer) field(activity, "document");
        lib.image.bitmap.BitmapHolder holder = (lib.image.bitmap.BitmapHolder) field(activity, "pageHolder");
        Bitmap shown = holder.getBitmap();
        assertNotNull(shown);

        // The page cannot be opened: the error comes back, and the page on screen stays usable.
        PdfDocumentRenderer.PageInfo info = new PdfDocumentRenderer.PageInfo();
        info.setPageIndex(1);
        // renderPageInto returns a non-null value when rendering fails.
        assertNotNull(renderer.renderPageInto(info, holder));
        // The holder must still hold the very same bitmap instance, and that bitmap must not be
        // recycled.
        assertTrue(holder.getBitmap() == shown && !shown.isRecycled());
    }

    /** Encodes the frames with their delays through the GIF tool; returns the GIF. */
    File makeGif(int[] delays) throws Exception {
        ToolGifActivity activity = start(ToolGifActivity.class, toolIntent(3));
        ArrayList<MediaItem> frames = new ArrayList<>();
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < delays.length; i++) {
            MediaItem m = item(image("g" + i + ".png", 60, 40, colors[i % 3]));
            // The tag of each frame carries its delay into GifSaveTask, and colours cycle red,
            // green, blue by index.
            m.tag = delays[i];
            frames.add(m);
        }
        File gif = new File(dir("gif"), "animation.gif");
        final boolean[] done = { false };
        // The output size 60 x 40 matches the frames, and ObjectEditor("Tool.Gif") is passed in as
        // the tool's settings holder.
        new GifSaveTask(activity, frames, gif.getPath(), 60, 40, 0, 0xFFFFFFFF, 0, 0, new ObjectEditor("Tool.Gif"),
                new GifSaveTask.SaveCallback() {
                    @Override
                    public void onProgress(int percent, CharSequence message) {
                    }

                    @Override
                    public void onState(String title, String message, boolean cancelled) {
                        // A null title in the end state means the encode succeeded.
                        assertNull(title);
                        done[0] = true;
                    }
                }).execute();
        waitFor(() -> done[0]);
        return gif;
    }

    @Test
    public void gifOfImagesWithDelaysInOrder() throws Exception {
        File gif = makeGif(new int[] { 100, 250, 400 });
        final ArrayList<Integer> delays = new ArrayList<>();
        final ArrayList<Integer> colors = new ArrayList<>();
        final File frames = dir("gif-check");
        new FrameExtractor().extract(context, Uri.fromFile(gif), new FrameExtractor.FrameListener() {
            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public String getFramePath(int idx) {
                // Each frame is written to a file named by its index inside the check folder.
                return new File(frames, "" + idx).getPath();
            }

            @Override
            public void onFrame(int idx, String path, int delayTime) {
                delays.add(delayTime);
                try {
                    // Point (50, 35) lies outside the 30 x 20 blue quarter of a 60 x 40 frame, so
                    // it reads the frame's own colour.
                    colors.add(decode(path).getPixel(50, 35));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(Arrays.asList(100, 250, 400), delays);
        assertEquals(3, colors.size());
        // GIF stores colours through a palette of at most 256 entries, so the read colour is only
        // compared within a tolerance via near.
        assertEquals(Color.RED, near(colors.get(0), Color.RED));
        assertEquals(Color.BLUE, near(colors.get(2), Color.BLUE));
    }

    /** The expected colour when c is within 24 of it on each channel, else c. */
    static int near(int c, int expected) {
        // Each channel must differ by less than 24. A read value of 0xFFE81010 against RED has
        // channel gaps of 23, 16 and 16, so RED is returned.
        boolean close = Math.abs(Color.red(c) - Color.red(expected)) < 24
                && Math.abs(Color.green(c) - Color.green(expected)) < 24
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 24;
        return close ? expected : c;
    }

    @Test
    public void gifFramesAreSavedAsImages() throws Exception {
        File gif = makeGif(new int[] { 100, 100 });
        final ToolGifFrameActivity activity = start(ToolGifFrameActivity.class, toolIntent(4));
        final ArrayList<MediaItem> frames = new ArrayList<>();
        final boolean[] extracted = { false };
        // The GIF is passed as a MediaItem carrying both its path and a file Uri.
        new GifFrameExtractTask(activity, new MediaItem(gif.getPath(), Uri.fromFile(gif), 0),
                new GifFrameExtractTask.GifFrameListener() {
                    @Override
                    public void onFinished(String title, String message, boolean cancelled) {
                        assertNull(title);
                        extracted[0] = true;
                    }

                    @Override
                    public void onFrameReady(int frameIndex, MediaItem frame) {
                        frames.add(frame);
                    }
                }).execute();
        waitFor(() -> extracted[0]);
        assertEquals(2, frames.size());

        final File out = dir("gif-frames");
        final boolean[] saved = { false };
        // This run starts the numeric suffix at 0 and saves under the "animation.gif" name.
        new GifFrameSaveTask(activity, "animation.gif", frames, out.getPath(), "{#name#}",
                new SuffixButton.FormatItem("_", 0, new SuffixButton.NumericFormat()), true, new StorageFileChecker(),
                new GifFrameSaveTask.FrameSaveCallback() {
                    @Override
                    public void onProgress(int progress, CharSequence status) {
                    }

                    @Override
                    public void onRunStateChanged(boolean hasError, String firstOutput, boolean cancelled) {
                        assertTrue(!hasError && !cancelled);
                        saved[0] = true;
                    }
                }).execute();
        waitFor(() -> saved[0]);
        // One decodable image must be written per extracted frame.
        assertEquals(2, out.list().length);
        for (File f : out.listFiles()) {
            assertNotNull(decode(f.getPath()));
        }
    }

    @Test
    public void compareShowsTwoImagesSideBySide() throws Exception {
        final ToolCompareActivity activity = start(ToolCompareActivity.class, toolIntent(5));
        // The user allows reading the pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        Uri left = Uri.fromFile(image("left.png", 80, 60, Color.RED));
        Uri right = Uri.fromFile(image("right.png", 60, 80, Color.GREEN));
        // openImages is private and is reached by reflection with its exact parameter types.
        invoke(activity, "openImages", new Class<?>[] { Uri.class, Uri.class }, left, right);
        final Object first = field(activity, "firstPanel");
        final Object second = field(activity, "secondPanel");
        waitFor(() -> (Boolean) invoke(first, "isLoaded", new Class<?>[0])
                && (Boolean) invoke(second, "isLoaded", new Class<?>[0]));
        // Both panels are laid out in the one container, each with its own image.
        assertEquals(80, ((app.curve.DocumentInfo) invoke(first, "getImageState", new Class<?>[0])).getWidth());
        assertEquals(80, ((app.curve.DocumentInfo) invoke(second, "getImageState", new Class<?>[0])).getHeight());
        assertTrue(((View) first).getParent() == ((View) second).getParent());
    }

    @Test
    public void svgIsRenderedToPngAtChosenSize() throws Exception {
        // The activity is started only to prove the tile opens it; rasterizing then uses
        // SvgImageSource directly.
        start(ToolSvgRasterizerActivity.class, toolIntent(9));
        File svg = new File(context.getCacheDir(), "shape.svg");
        Files.write(svg.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\">"
                + "<rect x=\"0\" y=\"0\" width=\"20\" height=\"20\" fill=\"#ff0000\"/></svg>").getBytes(StandardCharsets.UTF_8));
        SvgImageSource source = SvgImageSource.create(context, Uri.fromFile(svg));
        // The size reported is the SVG's own width and height attributes.
        assertEquals(new android.util.Size(40, 20), source.calculateSize(1000000));
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The 40 x 20 SVG drawn onto 200 x 100 is scaled five times. The 20 x 20 red rect fills x
        // 0..100, so (50, 50) is red and (150, 50) shows the white background.
        source.draw(bitmap, Color.WHITE);
        File png = new File(dir("svg"), "shape.png");
        LBitmapCodec.saveBitmap(bitmap, png.getPath(), LBitmapCodec.ImageFormat.PNG, 100, 0, null);
        Bitmap saved = decode(png.getPath());
        assertEquals(200, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(50, 50));
        assertEquals(Color.WHITE, saved.getPixel(150, 50));
    }

    @Test
    public void webCaptureTakesTypedPageIntoImage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.html", exchange -> {
            byte[] body = "<html><body><h1>Tool page</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
            final ToolWebCaptureActivity activity = start(ToolWebCaptureActivity.class, toolIntent(6));
            android.widget.EditText input = (android.widget.EditText) field(activity, "urlInput");
            input.setText(url);
            // Sending IME_ACTION_GO to the field is what starts loading the typed URL.
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
            idle();
            lib.widget.BrowserPage page = (lib.widget.BrowserPage) field(activity, "webView");
            // The shadow of the WebView records the last URL it was asked to load.
            assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
            invoke(activity, "captureWebPage", new Class<?>[0]);
            // The capture goes to the crop dialog, which shows it.
            waitFor(() -> !find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    BitmapCropView.class, new ArrayList<BitmapCropView>()).isEmpty());
            Bitmap captured = (Bitmap) field(activity, "capturedBitmap");
            assertTrue(captured.getWidth() >= 256 && captured.getHeight() >= 256);
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it bound.
            server.stop(0);
        }
    }

    @Test
    public void videoCaptureTakesFrameAsImage() throws Exception {
        // The decoder's stand-in: Robolectric's media player, told the clip's frame size.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Every media player created from now on reports a 320 x 240 video frame.
            org.robolectric.util.ReflectionHelpers.setField(shadow, "videoWidth", 320);
            org.robolectric.util.ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
        File clip = new File(context.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[16]);
        Uri video = Uri.fromFile(clip);
        // Registers the clip's data source with a 4000 ms duration and no preparation delay, so
        // preparing it succeeds.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(context, video, null),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        final ToolVideoCaptureActivity activity = start(ToolVideoCaptureActivity.class, toolIntent(7));
        invoke(activity, "loadVideo", new Class<?>[] { Uri.class }, video);
        lib.widget.VideoPlayer player = (lib.widget.VideoPlayer) field(activity, "videoView");
        ((android.view.TextureView.SurfaceTextureListener) player.getView()).onSurfaceTextureAvailable(
                new android.graphics.SurfaceTexture(false), 320, 240);
        idle();
        assertEquals(320, player.getVideoWidth());
        invoke(activity, "captureFrame", new Class<?>[0]);
        // The frame goes to the crop dialog, which shows it.
        waitFor(() -> !find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                BitmapCropView.class, new ArrayList<BitmapCropView>()).isEmpty());
        Bitmap frame = (Bitmap) field(activity, "frame");
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
    }

    @Test
    public void batchScreenRunsOperationOnEveryImage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The main screen tile labelled by string resource 217 must start BatchActivity.
        tileWithLabel(main, 217).performClick();
        idle();
        BatchActivity activity = start(BatchActivity.class, shadowOf(main).getNextStartedActivity());
        // The save options the operation's history holds: JPEG into the test folder.
        final File out = dir("batch");
        // The Convert operation reads its save options from the record stored under its history
        // key, so the output folder and JPEG format are stored before the run.
        app.database.AppDatabase.PresetRecord record = new app.database.AppDatabase.PresetRecord();
        SaveOptions options = new SaveOptions(record);
        options.outputPath = out.getPath();
        options.format = LBitmapCodec.ImageFormat.JPEG;
        options.writeTo(record);
        OptionPanel.saveRecord("Batch.TaskHistory.Convert", record);

        ImageEffect task = BatchTaskInfo.createTaskByName(activity, "Convert");
        assertNotNull(task);
        BatchWorker worker = (BatchWorker) field(activity, "worker");
        ArrayList<MediaItem> images = new ArrayList<>(Arrays.asList(item(image("b1.png", 50, 40, Color.RED)),
                item(image("b2.png", 40, 50, Color.GREEN))));
        // start is given the task and images; the run that writes files is started through
        // showDialog below.
        worker.start(task, images);
        idle();
        // From Android 10 the options dialog takes only a document folder as output; the run it
        // starts is given the folder of the stored options directly.
        invoke(worker, "showDialog", new Class<?>[] { ArrayList.class, SaveOptions.class, String.class,
                app.database.AppDatabase.PresetRecord.class }, images, new SaveOptions(record),
                "Batch.TaskHistory.Convert", record);
        // Two decodable files mean both images went through the operation.
        waitFor(() -> out.list().length == 2 && decodable(out));
        for (File f : out.listFiles()) {
            assertTrue(f.getName().endsWith(".jpg"));
            assertNotNull(decode(f.getPath()));
        }
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The parameter types must match the declaration exactly. The result is boxed for primitives
     * and null for void methods.
     */
    public static Object invoke(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(owner, args);
    }
}
