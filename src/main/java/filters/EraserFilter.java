/*
 * Builds an alpha lookup table from the amount and lets the native alpha map apply it to src into
 * dst, so colour channels stay and only opacity drops. Returns null rather than a layout rect.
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
 * Eraser: makes the image (or, in the shape and brush modes of the editor, the chosen part)
 * transparent; the amount is how much of the opacity goes.
 */
class EraserFilter extends BaseFilter {
    /**
     * Alpha table owned by this instance, rewritten whole on each apply.
     */
    private final int[] table = new int[256];

    public EraserFilter(Context context, String name, String title) {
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
        // Thumbnails always erase half, so the preview is visible whatever the setting.
        int amount = thumbnail ? 50 : ((IntParameter) getParameter(0)).getValue();
        for (int i = 0; i < 256; i++) {
            // Integer scale of alpha by the kept share: amount 100 makes every entry 0, amount 30
            // maps 255 to 255 * 70 / 100 = 178, and the thumbnail's 50 maps 255 to 127.
            table[i] = i * (100 - amount) / 100;
        }
        LNativeFilter.applyColorMapA(src, dst, table);
        return null;
    }
}
