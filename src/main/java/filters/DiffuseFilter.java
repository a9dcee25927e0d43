/*
 * Passes a pixel step to the native diffuse routine, which scatters src into dst; returns null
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
 * Diffuse: every pixel takes the colour of a random pixel within the amount (pixels).
 */
class DiffuseFilter extends BaseFilter {

    public DiffuseFilter(Context context, String name, String title) {
        super(context, name, title);
        // Amount 1..30 px, default 4, shown as pixels.
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 1, 30, 4);
        amount.setFormatter(new IntParameter.PixelFormatter());
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Thumbnails always use a step of 2 whatever the setting, so every preview looks the same;
        // full renders use the chosen amount in pixels.
        int step = thumbnail ? 2 : ((IntParameter) getParameter(0)).getValue();
        LNativeFilter.applyDiffuse(src, dst, step);
        return null;
    }
}
