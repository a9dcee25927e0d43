/*
 * Turns the amount into a strength factor and runs the native colour Sobel from src into dst;
 * returns null rather than a layout rect.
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
 * Coloured edges: the outlines of each colour channel glow on black; the amount strengthens them.
 */
class EdgeColorFilter extends BaseFilter {

    public EdgeColorFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 1, 100, 50);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // Amount 1..100 divided by 25 gives a strength of 0.04..4; the default 50 gives 2.0.
        float step = ((IntParameter) getParameter(0)).getValue() / 25.0f;
        // Mode 0 here, where EdgeFilter passes 1 to applySobel.
        LNativeFilter.applySobelColor(src, dst, 0, step);
        return null;
    }
}
