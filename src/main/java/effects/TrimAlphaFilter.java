/*
 * Copies src unchanged and scans its alpha to report the tight bounding box of the visible pixels
 * as the result area.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Trims the transparent border: the result is the smallest rect that holds every pixel that is
 * not fully transparent.
 */
class TrimAlphaFilter extends BaseFilter {

    public TrimAlphaFilter(Context context, String name, String title) {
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
        int[] p = new int[w * h];
        dst.getPixels(p, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is the top byte; any value above 0 counts as visible.
                if ((p[y * w + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        // A fully transparent image (right is still -1) and one that already fills the frame both
        // give null, meaning the whole image.
        if (right < 0 || (left == 0 && top == 0 && right == w - 1 && bottom == h - 1)) {
            return null;
        }
        // Right and bottom become exclusive: visible pixels only at (3,2) and (7,5) give
        // (3,2)-(8,6).
        return new Rect(left, top, right + 1, bottom + 1);
    }
}
