/*
 * Reads the chosen colour and blends it over src into dst through the native call; returns null
 * rather than a layout rect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Fills the image (or, in the shape and brush modes of the editor, the chosen part) with a colour;
 * a colour with alpha covers only partly. The alpha of the image stays.
 */
class FillFilter extends BaseFilter {

    public FillFilter(Context context, String name, String title) {
        super(context, name, title);
        // Default colour is opaque white.
        addParameter(new ColorParameter("Color", ResourceUtils.getString(context, 141), 0xFFFFFFFF, 11));
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int color = ((ColorParameter) getParameter(0)).getColor();
        // Thumbnails ignore the chosen colour and use a fixed preview colour, so the preview does
        // not change when the user picks a colour.
        if (thumbnail) {
            color = 0x802196F3;
        }
        LNativeFilter.applyBlendColor(src, dst, color, 100);
        return null;
    }
}
