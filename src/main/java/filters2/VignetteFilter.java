/*
 * Darkens the image edges toward a chosen colour by handing the work to the native applyVignette,
 * centred on the middle of dst. Amount comes straight from its parameter, size is scaled first,
 * and the colour parameter supplies the tint.
 */
package filters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;

/**
 * Vignette: the edges of the image fade to a colour (black by default). The size is the part of
 * the way to the corners that stays untouched, the amount how strong the colour gets at the
 * corners.
 */
class VignetteFilter extends BaseFilter {

    public VignetteFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", util.ResourceUtils.getString(context, 158), 0, 100, 60);
        amount.setScale(100);
        addParameter(amount);
        IntParameter size = new IntParameter("Size", util.ResourceUtils.getString(context, 152), 0, 100, 50);
        size.setScale(100);
        addParameter(size);
        addParameter(new ColorParameter("Color", util.ResourceUtils.getString(context, 141), Color.BLACK, 3));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int amount = ((IntParameter) getParameter(0)).getValue();
        int size = ((IntParameter) getParameter(1)).getValue();
        int color = ((ColorParameter) getParameter(2)).getColor();
        // Size is reduced to 90 percent before the native call: 50 becomes 45, 100 becomes 90.
        int inner = size * 90 / 100;
        LNativeFilter.applyVignette(src, dst, dst.getWidth() / 2, dst.getHeight() / 2, 100, inner, amount, color);
        // Returns null where the frame filters return the rectangle from begin.
        return null;
    }
}
