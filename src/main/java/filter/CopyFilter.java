/*
 * Copies the source pixels into the destination unchanged through the native helper, with no
 * parameters of its own.
 */
package filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.jni.LNativeFilter;

/**
 * The first entry of each filter list, "none": dst gets src as it is.
 */
public class CopyFilter extends BaseFilter {

    public CopyFilter(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    public int getFlags() {
        return 0x1000 | 0x400 | 0x40;
    }

    @Override
    public boolean hasAdjustments() {
        // No parameters are added, so there is nothing to adjust.
        return false;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        LNativeFilter.copyPixels(src, dst);
        return null;
    }
}
