/*
 * Derives a wave length and a wave height from the image size and the turbulence, and passes them
 * to the native underwater routine.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Under water: the image waves as seen through moving water; the turbulence is the height of the
 * waves.
 */
class UnderwaterFilter extends BaseFilter {

    public UnderwaterFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter turbulence = new IntParameter("Turbulence", ResourceUtils.getString(context, 512), 1, 100, 30);
        turbulence.setScale(100);
        addParameter(turbulence);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int size = Math.min(src.getWidth(), src.getHeight());
        int turbulence = ((IntParameter) getParameter(0)).getValue();
        int wave = Math.max(8, size / 8);
        // For 800x600 at turbulence 30, wave is 75 and height is 75 * 30 / 400 = 5 in integer
        // math; the minimums of 8 and 1 keep tiny images waving.
        int height = Math.max(1, wave * turbulence / 400);
        // The final argument is false only for thumbnails.
        LNativeFilter.applyUnderwater(src, dst, wave, height, !thumbnail);
        return null;
    }
}
