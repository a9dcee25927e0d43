/*
 * Builds the inverting table once in the constructor, since it never changes, and applies it to
 * all three colour channels through the native colour map; returns null.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Negative: every colour channel becomes 255 minus itself; alpha stays.
 */
class InvertFilter extends BaseFilter {
    private final int[] table = new int[256];

    public InvertFilter(Context context, String name, String title) {
        super(context, name, title);
        for (int i = 0; i < 256; i++) {
            table[i] = 255 - i;
        }
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // One table serves red, green and blue alike.
        LNativeFilter.applyColorMapRGB(src, dst, table, table, table);
        return null;
    }
}
