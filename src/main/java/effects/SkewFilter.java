/*
 * Shears the image about its centre by giving Warp the inverse of the shear, so each dst pixel
 * knows where in src to read.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import util.ResourceUtils;

/**
 * Skews (shears) the image about its centre: horizontal moves the rows, vertical the columns, in
 * percent of the other side; uncovered parts stay transparent.
 */
class SkewFilter extends BaseFilter {

    public SkewFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter h = new IntParameter("Horizontal", ResourceUtils.getString(context, 127), -100, 100, 20);
        h.setScale(100);
        addParameter(h);
        IntParameter v = new IntParameter("Vertical", ResourceUtils.getString(context, 128), -100, 100, 0);
        v.setScale(100);
        addParameter(v);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        float kx = ((IntParameter) getParameter(0)).getValue() / 100.0f;
        float ky = ((IntParameter) getParameter(1)).getValue() / 100.0f;
        float det = 1 - kx * ky;
        // det is 0 when kx times ky is 1, e.g. with both at 100. Any value near 0, of either sign,
        // is replaced by 0.001 so the mapping never divides by zero.
        if (Math.abs(det) < 1e-3f) {
            det = 1e-3f;
        }
        final float d = det;
        Warp.map(src, dst, (x, y, cx, cy, out) -> {
            // the inverse of x' = x + kx y, y' = y + ky x (around the centre)
            float u = x - cx, v = y - cy;
            // With kx 0.2 and ky 0, det is 1, and a pixel 10 below the centre reads src 2 to the
            // left, so lower rows shift right.
            out[0] = cx + (u - kx * v) / d;
            out[1] = cy + (v - ky * u) / d;
        });
        return null;
    }
}
