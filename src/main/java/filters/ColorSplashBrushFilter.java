/*
 * Renders the whole image as greyscale through the native colour matrix, leaving alpha unchanged.
 * It has no parameters; which areas stay coloured depends on how the editor applies the result.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Colour splash by brush: the filter turns the image grey; applied in the brush mode of the
 * editor, the painted parts become grey and the rest keeps its colour (or the other way round
 * with the inverted brush).
 */
class ColorSplashBrushFilter extends BaseFilter {

    public ColorSplashBrushFilter(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Rec. 709 luma weights, summing to 1, so white stays white and every output channel gets
        // the same grey.
        float l = 0.2126f, m = 0.7152f, n = 0.0722f;
        LNativeFilter.applyColorMatrix(src, dst, new float[]{
                l, m, n, 0, 0,
                l, m, n, 0, 0,
                l, m, n, 0, 0,
                0, 0, 0, 1, 0});
        return null;
    }
}
