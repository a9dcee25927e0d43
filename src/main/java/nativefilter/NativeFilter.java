/*
 * Builds three 256-entry lookup tables from the colour map set on the filter, then hands them to
 * native code that remaps each pixel of src into dst. With no map, it copies the pixels unchanged.
 * The histogram is a one-shot request: setting the flag makes the next apply fill it and then
 * clear the flag. The tables are fields that every apply rewrites, so two applies on one instance
 * must not run at the same time.
 */
package nativefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * The filter behind the Curves and Levels tabs ("LColorCurveFilter"). The tab hands over
 * "colorMap": four 256-entry tables, for red, green, blue and (index 3) all channels; the
 * all-channel table is applied first, then each channel's own. With "initHistogram" set to true
 * the next apply also leaves "histogram": four 256-bin histograms of the source, red, green,
 * blue and brightness.
 */
public class NativeFilter extends BaseFilter {
    /**
     * These are the combined per-channel tables, rebuilt in full by each apply and kept as fields
     * so that every call reuses the same arrays.
     */
    private final int[] r = new int[256];
    private final int[] g = new int[256];
    private final int[] b = new int[256];

    public NativeFilter(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public int getFlags() {
        return 0x40;
    }

    @Override
    protected void onReset() {
        // Without a map, apply falls back to a plain copy and hasAdjustments reports false.
        setObject("colorMap", null);
    }

    @Override
    public boolean hasAdjustments() {
        int[][] map = getColorMap();
        if (map == null) {
            return false;
        }
        // A table that is null is skipped, so a map of only null or identity tables reports no
        // adjustment.
        for (int[] table : map) {
            if (table == null) {
                continue;
            }
            // Each non-null table must hold at least 256 entries, because indices 0 to 255 are
            // read without a length check.
            for (int i = 0; i < 256; i++) {
                if (table[i] != i) {
                    return true;
                }
            }
        }
        return false;
    }

    private int[][] getColorMap() {
        Object o = getObject("colorMap");
        return o instanceof int[][] ? (int[][]) o : null;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // The histogram is taken from src before any mapping, and only once per request, because
        // the flag is cleared right after.
        if (Boolean.TRUE.equals(getObject("initHistogram"))) {
            long[][] hist = new long[4][256];
            LNativeFilter.getHistogramRGB(src, hist[0], hist[1], hist[2]);
            LNativeFilter.getHistogramY(src, hist[3]);
            setObject("histogram", hist);
            setObject("initHistogram", null);
        }
        int[][] map = getColorMap();
        if (map == null) {
            LNativeFilter.copyPixels(src, dst);
            return null;
        }
        // Worked example: if all[100] is 120 and map[0][120] is 130, then r[100] is 130. A missing
        // table acts as identity. Clamping all[i] keeps v within 0 to 255, so it is a valid index
        // into the channel tables.
        int[] all = map.length > 3 ? map[3] : null;
        for (int i = 0; i < 256; i++) {
            int v = all != null ? clamp(all[i]) : i;
            r[i] = map.length > 0 && map[0] != null ? clamp(map[0][v]) : v;
            g[i] = map.length > 1 && map[1] != null ? clamp(map[1][v]) : v;
            b[i] = map.length > 2 && map[2] != null ? clamp(map[2][v]) : v;
        }
        LNativeFilter.applyColorMapRGB(src, dst, r, g, b);
        return null;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
