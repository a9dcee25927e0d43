/*
 * Keeps a radius fixed at construction and passes it to the native median routine on each apply.
 * The filter has no user parameters and returns null rather than a layout rect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Median filter of a fixed size: every pixel takes the median of the (2 radius + 1)^2 pixels
 * around it, which removes salt-and-pepper noise and keeps edges.
 */
class MedianFilter extends BaseFilter {
    /**
     * Set once by DenoiseFilters.create as 1, 2 or 3; the window side is 2 radius + 1.
     */
    private final int radius;

    public MedianFilter(Context context, String name, String title, int radius) {
        super(context, name, title);
        this.radius = radius;
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        LNativeFilter.applyMedian(src, dst, radius);
        return null;
    }
}
