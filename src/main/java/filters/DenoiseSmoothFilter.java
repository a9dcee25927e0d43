/*
 * Reads the radius and threshold set by the user and passes them to the native smoothing, which
 * writes the result into dst. The filter keeps no state of its own between calls and returns null
 * rather than a layout rect.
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
 * Edge-preserving smoothing: every pixel becomes the mean of the pixels within the radius whose
 * colour differs from it by at most the threshold, so noise goes and edges stay.
 */
class DenoiseSmoothFilter extends BaseFilter {

    public DenoiseSmoothFilter(Context context, String name, String title) {
        super(context, name, title);
        // Radius 1..10 px, default 3, shown with the pixel formatter.
        IntParameter radius = new IntParameter("Radius", ResourceUtils.getString(context, 161), 1, 10, 3);
        radius.setFormatter(new IntParameter.PixelFormatter());
        addParameter(radius);
        // Threshold 1..100, default 20; a higher value lets more different neighbours into the
        // mean, so edges blur more.
        IntParameter threshold = new IntParameter("Threshold", ResourceUtils.getString(context, 159), 1, 100, 20);
        threshold.setFormatter(new IntParameter.PlainFormatter());
        addParameter(threshold);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Parameters are read by index in the order the constructor added them: 0 is the radius
        // and 1 the threshold.
        int radius = ((IntParameter) getParameter(0)).getValue();
        int threshold = ((IntParameter) getParameter(1)).getValue();
        LNativeFilter.applyDenoiseSmooth(src, dst, radius, threshold, 1);
        return null;
    }
}
