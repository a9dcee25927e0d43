/*
 * Leaves the image unchanged and reports the centred square as the part of dst that holds the
 * result.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Square: the result is the largest square in the middle of the image.
 */
class SquareFilter extends BaseFilter {

    public SquareFilter(Context context, String name, String title) {
        super(context, name, title);
    }

    @Override
    public int getFlags() {
        return 6145;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        LNativeFilter.copyPixels(src, dst);
        int w = dst.getWidth(), h = dst.getHeight();
        int d = Math.min(w, h);
        int x = (w - d) / 2, y = (h - d) / 2;
        // For 400x300, d is 300 and the square is (50,0)-(350,300).
        return new Rect(x, y, x + d, y + d);
    }
}
