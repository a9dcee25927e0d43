/*
 * Robolectric tests, run with native graphics, for the curve and levels channels of CurveCodec and
 * for a FilterLayer on a CurveHostView. The codec tests build fresh four-channel arrays, change a
 * point, and compare the 256-entry tables after presets, strings, encoded bytes, temporary files
 * or database records carry them over. The view tests follow a fixed order: size the view, give it
 * the photo, start the "Filter.Effect" tool, then make the layer and render a filter into the
 * preview. They then narrow the filter to a brush stroke or a dragged shape, undo, and apply the
 * tool so the preview becomes the photo.
 */
package filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.curve.CurveCodec;
import app.curve.CurveHostView;
import app.curve.DocumentInfo;
import app.curve.FilterLayer;
import app.database.AppDatabase;
import filter.BaseFilter;
import filter.FilterFactory;
import filter.IntParameter;
import lib.exception.LException;

/**
 * The rules the Curves, Levels and filter tabs rest on: the curve and levels tables and their
 * files and presets, and the photo view's filter layer applying a filter through the selection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTabsRulesTest {

    /**
     * Four curve channels, each with CurveCodec.defaultCount() points; serializeString later reads
     * "5,5,5,5", so each has five points and starts straight. Each call gives new objects, so
     * source and target of a round trip share nothing.
     */
    private static CurveCodec.CurveChannel2[] curves() {
        CurveCodec.CurveChannel2[] c = new CurveCodec.CurveChannel2[4];
        for (int i = 0; i < 4; i++) {
            c[i] = new CurveCodec.CurveChannel2(CurveCodec.defaultCount());
        }
        return c;
    }

    /**
     * Four levels channels in their starting state, whose table is the identity and whose gamma
     * text is "1.00", as levelsTableAndAlvFile checks.
     */
    private static CurveCodec.CurveChannel[] levels() {
        CurveCodec.CurveChannel[] c = new CurveCodec.CurveChannel[4];
        for (int i = 0; i < 4; i++) {
            c[i] = new CurveCodec.CurveChannel();
        }
        return c;
    }

    @Test
    public void straightCurveIsIdentityAndAMovedPointChangesTheTable() {
        // Five points on a new channel give the identity table: entry i maps to i for all 256
        // inputs.
        CurveCodec.CurveChannel2 c = new CurveCodec.CurveChannel2(5);
        int[] table = c.getState();
        for (int i = 0; i < 256; i++) {
            assertEquals(i, table[i]);
        }
        // The middle point (input 128) raised to output 191: the curve passes through it and
        // stays monotone between the fixed ends here.
        PointF[] p = c.getPoints();
        // Point y is stored upside down in 0..1, so an output of 191 is written as 1 - 191/255.
        // The check reads the table at the point's own x, rounded, with a tolerance of 1 for
        // rounding.
        p[2].y = 1f - 191f / 255f;
        c.recompute();
        table = c.getState();
        assertEquals(191, table[Math.round(p[2].x * 255)], 1);
        assertEquals(0, table[0]);
        assertEquals(255, table[255]);
        // Input 100 lies between the fixed end and the raised point, so the smooth curve lifts it
        // as well.
        assertTrue(table[100] > 100);
        // Control points of a segment lie at its thirds.
        PointF[] c1 = c.getControl1();
        // The first control point of segment 0 lies one third of the way from p[0].x to p[1].x.
        assertEquals(p[0].x + (p[1].x - p[0].x) / 3, c1[0].x, 1e-5);
    }

    @Test
    public void pointCountAndPresetsKeepTheCurve() {
        CurveCodec.CurveChannel2[] c = curves();
        // Only channel 3 is bent; its table is kept to compare after the preset round trip.
        c[3].getPoints()[2].y = 0.3f;
        c[3].recompute();
        int[] before = c[3].getState();

        AppDatabase.PresetRecord record = CurveCodec.toPreset(c);
        CurveCodec.CurveChannel2[] d = curves();
        // Applying the record to straight curves must rebuild exactly the same table, with no
        // tolerance.
        CurveCodec.applyPreset(d, record);
        assertArrayEquals(before, d[3].getState());

        // The string lists the point count of each channel in channel order.
        assertEquals("5,5,5,5", CurveCodec.serializeString(c));
        // addPoint reports whether the count changed: raising channel 0 to 7 gives true, and
        // asking for 7 again gives false.
        assertTrue(CurveCodec.addPoint(c, 0, 7));
        assertFalse(CurveCodec.addPoint(c, 0, 7));
        assertEquals("7,5,5,5", CurveCodec.serializeString(c));
        // parseString sets every channel's point count and leaves the curves straight, so t[100]
        // is 100.
        CurveCodec.parseString(d, "3,4,5,6");
        assertEquals("3,4,5,6", CurveCodec.serializeString(d));
        // parseString gives straight lines
        int[] t = d[3].getState();
        assertEquals(100, t[100]);
    }

    @Test
    public void acvFileRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurveCodec.CurveChannel2[] c = curves();
        c[0].getPoints()[1].y = 0.5f;
        c[0].recompute();
        // The header checks read bytes 0–1, 2–3 and 5 as big-endian values, which the existing
        // note names as version 4, four curves and five points.
        byte[] bytes = CurveCodec.encode(c);
        // version 4, 4 curves, first (composite) with 5 points
        assertEquals(0, bytes[0]);
        assertEquals(4, bytes[1]);
        assertEquals(4, bytes[3]);
        assertEquals(5, bytes[5]);
        File f = File.createTempFile("curves", ".acv");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        CurveCodec.CurveChannel2[] d = curves();
        CurveCodec.load(d, context, Uri.fromFile(f));
        int[] a = c[0].getState();
        int[] b = d[0].getState();
        for (int i = 0; i < 256; i++) {
            // A tolerance of 2 allows for rounding when the points pass through the file.
            assertEquals(a[i], b[i], 2);
        }

        try (FileOutputStream out = new FileOutputStream(f)) {
            // The first two bytes no longer hold the version checked above, so load must throw
            // LException rather than fill d.
            out.write(new byte[]{0, 9, 0, 1});
        }
        try {
            CurveCodec.load(d, context, Uri.fromFile(f));
            throw new AssertionError("a bad file must not load");
        } catch (LException expected) {
            // A file of another kind is refused
        }
    }

    @Test
    public void levelsTableAndAlvFile() throws Exception {
        CurveCodec.CurveChannel l = new CurveCodec.CurveChannel();
        int[] t = l.getTable();
        assertEquals(0, t[0]);
        assertEquals(128, t[128]);
        assertEquals("1.00", l.getValue(1));
        // input black 64, white 192: 64 -> 0, 192 -> 255, 128 -> the middle
        l.setPoint(0, 64 / 255f);
        l.setPoint(2, 192 / 255f);
        t = l.getTable();
        assertEquals(0, t[64]);
        assertEquals(0, t[10]);
        assertEquals(255, t[192]);
        assertEquals(128, t[128], 1);
        // the midtone moved with the ends, gamma stays 1
        assertEquals("1.00", l.getValue(1));
        // output range 50..200
        l.setPoint(3, 50 / 255f);
        l.setPoint(4, 200 / 255f);
        t = l.getTable();
        assertEquals(50, t[0]);
        assertEquals(200, t[255]);
        // midtone to the left brightens (gamma above 1)
        l.setPoint(1, l.getPoints()[0] + (l.getPoints()[2] - l.getPoints()[0]) * 0.25f);
        assertEquals("2.00", l.getValue(1));
        assertTrue(l.getTable()[128] > 125);

        CurveCodec.CurveChannel[] c = levels();
        c[3] = l;
        byte[] bytes = CurveCodec.toBytes(c);
        // The bytes for four levels channels must total 292, written as 2 + 29 * 10.
        assertEquals(2 + 29 * 10, bytes.length);
        File f = File.createTempFile("levels", ".alv");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        CurveCodec.CurveChannel[] d = levels();
        CurveCodec.load(d, RuntimeEnvironment.getApplication(), Uri.fromFile(f));
        int[] a = c[3].getTable();
        int[] b = d[3].getTable();
        for (int i = 0; i < 256; i++) {
            // The file round trip may shift entries by up to 2 through rounding.
            assertEquals(a[i], b[i], 2);
        }
        CurveCodec.CurveChannel[] e = levels();
        // The record round trip must keep the table exactly.
        CurveCodec.apply(e, CurveCodec.toRecord(c));
        assertArrayEquals(c[3].getTable(), e[3].getTable());
    }

    /**
     * A gradient with red 40 + 4x, green 60 + 3y and blue 90. At (30, 10) this is 160, 90, 90, so
     * equal red and blue mean the pixel was grayed. At (36, 36) it is 184, 132, 90.
     */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, Color.rgb(40 + x * 4, 60 + y * 3, 90));
            }
        }
        return b;
    }

    /**
     * Finds a filter by getName() and throws, failing the test, when no filter has that name.
     */
    private static BaseFilter find(BaseFilter[] list, String name) {
        for (BaseFilter f : list) {
            if (f.getName().equals(name)) return f;
        }
        throw new AssertionError("no filter " + name);
    }

    @Test
    public void filterLayerRendersThroughTheBrushSelection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurveHostView view = new CurveHostView(context);
        // The view is sized to the 40 by 40 photo and given the tool before the layer is made.
        view.layout(0, 0, 40, 40);
        Bitmap src = photo(40, 40);
        view.setBitmap(src, new DocumentInfo());
        view.startTool("Filter.Effect", 4, null);
        final ArrayList<Integer> events = new ArrayList<>();
        FilterLayer layer = new FilterLayer(view, new FilterLayer.EventSink() {
            @Override
            public void onEvent(int type, int argInt, Object argObject) {
                events.add(type);
            }
        });

        BaseFilter gray = find(FilterFactory.createFilters(context, 0), "GrayFilter");
        gray.setBitmapSize(40, 40);
        // Rendering fills the preview; at (30, 10) red 160 and blue 90 must become equal channels.
        // The sink must have seen event type 7.
        layer.renderFilter(gray);
        Bitmap out = view.getPreviewBitmap();
        assertNotNull(out);
        int c = out.getPixel(30, 10);
        assertEquals(Color.red(c), Color.green(c), 1);
        assertEquals(Color.green(c), Color.blue(c), 1);
        assertTrue(events.contains(7));

        // Brush mode with nothing painted: the photo stays as it is.
        assertTrue(layer.setFilterMode(3));
        assertEquals(src.getPixel(30, 10), view.getPreviewBitmap().getPixel(30, 10));
        // Inverted: everything is selected again.
        layer.setFilterInverted(true);
        c = view.getPreviewBitmap().getPixel(30, 10);
        assertEquals(Color.red(c), Color.blue(c), 1);
        layer.setFilterInverted(false);

        // A stroke over the left part: gray there, the right part unchanged.
        layer.setFilterBrushMode(1);
        layer.setFilterBrushSize(10);
        android.graphics.Matrix m = new android.graphics.Matrix();
        long t = 0;
        layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 2, 0), m, 1f);
        for (int y = 4; y < 40; y += 4) {
            layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, y, 0), m, 1f);
        }
        layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 39, 0), m, 1f);
        // A whole down-move-up gesture makes one undo entry, and the sink sees event type 10.
        assertEquals(1, layer.getFilterBrushUndoCount());
        assertTrue(events.contains(10));
        out = view.getPreviewBitmap();
        int left = out.getPixel(5, 20);
        assertEquals(Color.red(left), Color.blue(left), 2);
        assertEquals(src.getPixel(35, 20), out.getPixel(35, 20));

        // Undo moves the stroke to the redo list, and the preview returns to the photo at (5, 20).
        layer.undoBrush();
        assertEquals(0, layer.getFilterBrushUndoCount());
        assertEquals(1, layer.getFilterBrushRedoCount());
        assertEquals(src.getPixel(5, 20), view.getPreviewBitmap().getPixel(5, 20));

        // The applied tool takes the preview as the photo.
        layer.setFilterMode(1);
        view.applyTool("Filter.Effect", null);
        c = view.getBitmap().getPixel(30, 10);
        assertEquals(Color.red(c), Color.blue(c), 1);
    }

    @Test
    public void fitSizeTrimsWhatTheCutLeft() {
        Context context = RuntimeEnvironment.getApplication();
        CurveHostView view = new CurveHostView(context);
        FilterLayer layer = quietLayer(view);
        // A transparent 20 by 10 bitmap with red at x 3..8 and y 2..5; trimming with
        // "FilterFitSize," leaves 6 by 4.
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(0);
        for (int y = 2; y < 6; y++) {
            for (int x = 3; x < 9; x++) {
                b.setPixel(x, y, Color.RED);
            }
        }
        Bitmap trimmed = layer.finishResult(b, "FilterFitSize,");
        assertEquals(6, trimmed.getWidth());
        assertEquals(4, trimmed.getHeight());
        // Without a name the bitmap comes back as it is, and a null bitmap gives null.
        assertEquals(b, layer.finishResult(b, null));
        assertNull(layer.finishResult(null, "FilterFitSize,"));
    }

    @Test
    public void brightnessParameterReachesThePreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurveHostView view = new CurveHostView(context);
        Bitmap src = photo(8, 8);
        view.setBitmap(src, new DocumentInfo());
        view.startTool("Filter.Effect", 4, null);
        FilterLayer layer = quietLayer(view);
        BaseFilter f = find(FilterFactory.createFilters(context, 0), "BrightnessFilter");
        ((IntParameter) f.getParameter(0)).setValue(50);
        layer.renderFilter(f);
        int before = src.getPixel(2, 2);
        int after = view.getPreviewBitmap().getPixel(2, 2);
        assertTrue(Color.red(after) > Color.red(before));
        ((IntParameter) f.getParameter(0)).setValue(0);
        layer.refreshPreview();
        assertEquals(before, view.getPreviewBitmap().getPixel(2, 2));
    }

    @Test
    public void aCancelledShapeDragMovesTheSelectionWithTheShape() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CurveHostView view = new CurveHostView(context);
        view.layout(0, 0, 40, 40);
        Bitmap src = photo(40, 40);
        view.setBitmap(src, new DocumentInfo());
        view.startTool("Filter.Effect", 4, null);
        FilterLayer layer = quietLayer(view);
        BaseFilter gray = find(FilterFactory.createFilters(context, 0), "GrayFilter");
        gray.setBitmapSize(40, 40);
        layer.renderFilter(gray);
        // Mode 2 narrows the filter to the rectangle shape. At (36, 36), red 184 against blue 90
        // shows the corner outside the shape is still in colour.
        assertTrue(layer.setFilterMode(2));
        shape.ShapeObject rect = new shape.RectangleShape(context);
        layer.setFilterShapeObject(rect);
        // The shape covers the middle, not the corner at (36, 36).
        assertTrue(Color.red(view.getPreviewBitmap().getPixel(36, 36)) > Color.blue(view.getPreviewBitmap().getPixel(36, 36)) + 50);

        // The shape is dragged by 10 pixels, then the drag is cancelled (a second finger).
        android.graphics.Matrix m = new android.graphics.Matrix();
        long t = 0;
        // A down inside the shape is taken by the layer. The moves add 10 pixels on each axis
        // before ACTION_CANCEL ends the drag.
        assertTrue(layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0), m, 1f));
        layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 25, 25, 0), m, 1f);
        layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 30, 0), m, 1f);
        layer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 30, 30, 0), m, 1f);

        // The applied photo is filtered where the shape now is, and only there.
        view.applyTool("Filter.Effect", null);
        // After the move, (36, 36) must be gray and (12, 12) must still match the photo.
        int c = view.getBitmap().getPixel(36, 36);
        assertEquals(Color.red(c), Color.blue(c), 1);
        assertEquals(src.getPixel(12, 12), view.getBitmap().getPixel(12, 12));
    }

    /** A filter layer on the view whose events go nowhere. */
    private static FilterLayer quietLayer(CurveHostView view) {
        // Events are dropped, for tests that check only pixels and sizes.
        return new FilterLayer(view, new FilterLayer.EventSink() {
            @Override
            public void onEvent(int type, int argInt, Object argObject) {
            }
        });
    }
}
