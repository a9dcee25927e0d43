/*
 * Fills three 256-entry lookup tables from the amount on every apply and hands them to the native
 * colour map, which remaps the red, green and blue of src into dst. The curves themselves are
 * fixed; only their blend with the identity changes, so at amount 0 every table maps i to i.
 * Returns null rather than a layout rect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Cross process: red and green get an S-curve (more contrast), blue is lifted in the shadows and
 * lowered in the highlights, which gives the yellow-green highlights and blue shadows of slide
 * film developed as negative. The amount blends from the identity to that look.
 */
class CrossProcessFilter extends BaseFilter {
    /**
     * Per-channel tables owned by this instance and rewritten whole on each apply, so they always
     * match the current amount.
     */
    private final int[] r = new int[256];
    private final int[] g = new int[256];
    private final int[] b = new int[256];

    public CrossProcessFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 100);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Amount 0..100 becomes a blend weight 0..1.
        float a = ((IntParameter) getParameter(0)).getValue() / 100.0f;
        for (int i = 0; i < 256; i++) {
            float x = i / 255.0f;
            // Smoothstep, 3x^2 - 2x^3: it keeps 0 and 1 fixed, darkens below 0.5 and lifts above
            // it, which is the S-curve; at x = 0.25 it gives 0.15625.
            float s = x * x * (3 - 2 * x);
            float cr = 0.3f * x + 0.7f * s;
            float cg = 0.5f * x + 0.5f * s;
            float cb = 0.125f + 0.75f * x;
            // Linear blend from x toward the curve, scaled back to 0..255; at full amount, i = 64
            // (x about 0.25) gives red 47, and blue runs from 32 at i = 0 to 223 at i = 255.
            r[i] = Math.round(255 * (x + (cr - x) * a));
            g[i] = Math.round(255 * (x + (cg - x) * a));
            b[i] = Math.round(255 * (x + (cb - x) * a));
        }
        // The same amount always yields the same tables, so the result depends only on src and the
        // amount.
        LNativeFilter.applyColorMapRGB(src, dst, r, g, b);
        return null;
    }
}
