/*
 * Robolectric tests, run with native graphics, that put the editor's filters on small bitmaps
 * built here and check their pixels. They cover exact brightness values, the gray and auto-tone
 * filters, and a sweep over every list. A few named filters may leave the default photo as it is;
 * every other one must change it or return a rectangle. The remaining tests check the parameter
 * preset codec and its range, the Curves native filter's colour map and histogram, and the static
 * LNativeFilter calls for blur, flood fill, padding and flip. Filters are found by getName() and
 * prepared in the order reset, setBitmapSize, prepare, apply.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.database.AppDatabase;
import filter.BaseFilter;
import filter.FilterFactory;
import filter.FilterParam;
import filter.IntParameter;
import filter.ParamCodec;
import lib.image.filter.jni.LNativeFilter;
import nativefilter.NativeFilter;

/**
 * The filters of every list of the editor on a photo made here: each renders without error and
 * changes the pixels as it says; the rules they rest on (tables, parameter codec, the Curves
 * filter's colour map and histogram).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersPixelTest {

    /**
     * Red rises from 0 at x = 0 to 255 at the last column and green likewise with y; blue stays
     * 128. The division by w - 1 and h - 1 needs both sizes to be at least 2.
     */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, Color.rgb(x * 255 / (w - 1), y * 255 / (h - 1), 128));
            }
        }
        return b;
    }

    private static BaseFilter find(BaseFilter[] list, String name) {
        for (BaseFilter f : list) {
            if (f.getName().equals(name)) return f;
        }
        throw new AssertionError("no filter " + name);
    }

    /**
     * Compares pixel by pixel over a's size, so b must be at least as large as a.
     */
    private static boolean differs(Bitmap a, Bitmap b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return true;
            }
        }
        return false;
    }

    @Test
    public void brightnessPlus50LightensByItsTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseFilter f = find(FilterFactory.createFilters(context, 0), "BrightnessFilter");
        ((IntParameter) f.getParameter(0)).setValue(50);
        Bitmap src = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(128, 64, 0));
        Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        f.apply(src, dst, false);
        int c = dst.getPixel(0, 0);
        // light table: 255 - (255 - i)^2 / 255, half of the way at +50
        int t128 = 255 - 127 * 127 / 255, t64 = 255 - 191 * 191 / 255;
        assertEquals(128 + (t128 - 128) * 50 / 100, Color.red(c));
        assertEquals(64 + (t64 - 64) * 50 / 100, Color.green(c));
        assertEquals(0 + (255 - 255 * 255 / 255) * 50 / 100, Color.blue(c));
    }

    @Test
    public void grayGivesEqualChannels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseFilter f = find(FilterFactory.createFilters(context, 0), "GrayFilter");
        Bitmap src = photo(16, 16);
        Bitmap dst = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        f.apply(src, dst, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int c = dst.getPixel(x, y);
                // Channels may differ by 1 through rounding.
                assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= 1 && Math.abs(Color.green(c) - Color.blue(c)) <= 1);
            }
        }
    }

    @Test
    public void autoContrastAndAutoToneKeepASolidColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseFilter[] list = FilterFactory.createFilters(context, 0);
        // On a solid gray of 120 both auto filters must leave the pixel exactly as it was.
        for (String name : new String[]{"HistogramAutoContrastFilter", "HistogramAutoToneFilter"}) {
            BaseFilter f = find(list, name);
            Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            src.eraseColor(Color.rgb(120, 120, 120));
            Bitmap dst = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            f.apply(src, dst, false);
            assertEquals(name, Color.rgb(120, 120, 120), dst.getPixel(5, 5));
        }
    }

    @Test
    public void everyFilterOfEveryListRendersAndChangesThePhoto() throws Exception {
        // The editor's tabs create their lists with the activity, whose theme some guides read.
        Context context = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.iudesk.android.photo.editos.R.style.AppTheme);
        // The three FilterFactory lists, the registry list and the denoise list are checked
        // together; the count check at the end needs more than 80 filters.
        BaseFilter[][] lists = {
                FilterFactory.createFilters(context, 0),
                FilterFactory.createFilters(context, 1),
                FilterFactory.createFilters(context, 2),
                imagefilter.FilterRegistry.createFilters(context),
                DenoiseFilters.create(context)};
        // these leave the photo as it is with their default values (or need a touch, a guide or an
        // image first)
        java.util.Set<String> identityByDefault = new java.util.HashSet<>(java.util.Arrays.asList(
                "CopyFilter", "ColorCorrectionFilter", "ChannelMixerFilter", "ColorReplaceFilter", "BucketFillFilter",
                "PerspectiveLegacyCorrectionFilter", "PerspectiveNewCorrectionFilter", "LensCorrectionFilter",
                "ColorTemperatureFilter", "TrimAlphaFilter", "WhiteBalanceFilter"));
        int count = 0;
        for (BaseFilter[] list : lists) {
            for (BaseFilter f : list) {
                Bitmap src = photo(40, 30);
                // a few noisy pixels, so the denoise filters have something to remove
                src.setPixel(5, 5, Color.WHITE);
                src.setPixel(20, 12, Color.BLACK);
                Bitmap dst = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                // Each filter starts from its defaults and learns the 40 by 30 size before it is
                // applied with a true third argument.
                f.reset();
                f.setBitmapSize(40, 30);
                f.prepare();
                Rect r = f.apply(src, dst, true);
                // A returned rectangle counts as a change even when no pixel differs.
                boolean changed = differs(src, dst) || r != null;
                if (!identityByDefault.contains(f.getName())) {
                    assertTrue(f.getName() + " leaves the photo as it is", changed);
                }
                count++;
            }
        }
        assertTrue(count > 80);
    }

    @Test
    public void parametersGoThroughThePresetCodec() {
        Context context = RuntimeEnvironment.getApplication();
        BaseFilter f = find(FilterFactory.createFilters(context, 0), "UnsharpMaskFilter");
        ((IntParameter) f.getParameter(0)).setValue(17);
        AppDatabase.PresetRecord record = new AppDatabase.PresetRecord();
        // Every parameter is written to the record. reset() puts parameter 0 back to its default
        // of 5, so the later 17 can only come from the record.
        for (FilterParam p : f.getParameters()) ParamCodec.write(record, p);
        f.reset();
        assertEquals(5, ((IntParameter) f.getParameter(0)).getValue());
        AppDatabase.PresetRecord back = new AppDatabase.PresetRecord();
        // A second record made from the raw data shows that the data alone carries the values;
        // read returns true for each parameter.
        back.setData(record.getData());
        for (FilterParam p : f.getParameters()) assertTrue(ParamCodec.read(back, p));
        assertEquals(17, ((IntParameter) f.getParameter(0)).getValue());
        // out of range values are kept in range
        ((IntParameter) f.getParameter(0)).setValue(100000);
        assertEquals(120, ((IntParameter) f.getParameter(0)).getValue());
    }

    @Test
    public void curvesFilterAppliesItsColorMapAndGivesTheHistogram() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NativeFilter f = new NativeFilter(context, "LColorCurveFilter", "Color Curve");
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(10, 20, 30));
        src.setPixel(1, 0, Color.rgb(10, 20, 30));
        Bitmap dst = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        f.reset();
        // A freshly reset filter has no adjustments; setting the colour map gives it some. The
        // histogram is requested before apply so that apply fills it.
        assertFalse(f.hasAdjustments());
        f.setObject("initHistogram", Boolean.TRUE);
        int[] invert = new int[256], id = new int[256];
        for (int i = 0; i < 256; i++) { invert[i] = 255 - i; id[i] = i; }
        f.setObject("colorMap", new int[][]{invert, id, id, id});
        assertTrue(f.hasAdjustments());
        f.apply(src, dst, false);
        // The first table, the inverted one, acts on red: 10 becomes 245, while green 20 and blue
        // 30 pass through the identity tables.
        assertEquals(Color.rgb(245, 20, 30), dst.getPixel(0, 0));
        long[][] h = (long[][]) f.getObject("histogram");
        assertNotNull(h);
        // Both pixels count, so bin 10 of histogram 0 and bin 30 of histogram 2 each hold 2.
        assertEquals(2, h[0][10]);
        assertEquals(2, h[2][30]);
    }

    @Test
    public void nativeBodiesWorkOnPixels() {
        Bitmap src = photo(20, 20);
        Bitmap dst = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // mean blur of a flat image keeps it
        Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.rgb(100, 150, 200));
        Bitmap out = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A blur with argument 3 over one flat colour must keep that colour in the middle of the
        // image.
        LNativeFilter.applyBlur(flat, out, 3);
        assertEquals(Color.rgb(100, 150, 200), out.getPixel(4, 4));
        // flood fill changes the connected similar area only
        Bitmap two = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        two.setPixel(0, 0, Color.RED); two.setPixel(1, 0, Color.RED);
        two.setPixel(2, 0, Color.BLUE); two.setPixel(3, 0, Color.RED);
        // From (0, 0) the fill reaches the red neighbour at x = 1. The blue pixel at x = 2 stops
        // it, so the red pixel at x = 3 stays red.
        LNativeFilter.applyFloodFill(two, 0, 0, 10, 0, Color.GREEN);
        assertEquals(Color.GREEN, two.getPixel(1, 0));
        assertEquals(Color.BLUE, two.getPixel(2, 0));
        assertEquals(Color.RED, two.getPixel(3, 0));
        // padding of a transparent border
        Bitmap framed = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        framed.eraseColor(Color.TRANSPARENT);
        framed.setPixel(3, 4, Color.BLACK);
        int[] pad = new int[4];
        // The only opaque pixel sits at (3, 4) in a 10 by 10 image. The transparent margins are 3
        // left, 4 top, 10 - 1 - 3 = 6 right and 10 - 1 - 4 = 5 bottom.
        LNativeFilter.getPadding(framed, pad);
        assertEquals(3, pad[0]);
        assertEquals(4, pad[1]);
        assertEquals(6, pad[2]);
        assertEquals(5, pad[3]);
        // flip twice gives the image back
        LNativeFilter.applyFlipX(src, dst);
        LNativeFilter.applyFlipX(dst, dst);
        assertFalse(differs(src, dst));
    }
}
