/*
 * Passes a source color, a new color and a tolerance of 0 to 255 (default 50) to the native RGB
 * color-splash routine, which writes its result from srcBitmap into dstBitmap.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class ColorReplaceFilter extends BaseFilter {
    public ColorReplaceFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new ColorParameter("SourceColor", ResourceUtils.getString(context, 503), -1, 12));
        addParameter(new ColorParameter("NewColor", ResourceUtils.getString(context, 504), -1, 11));
        IntParameter colorParameter = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 255, 50);
        colorParameter.setFormatter(new IntParameter.PlainFormatter());
        addParameter(colorParameter);
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        int color = ((ColorParameter) getParameter(0)).getColor();
        int color2 = ((ColorParameter) getParameter(1)).getColor();
        // The argument order differs from the parameter order: source color, then tolerance, then
        // the new color.
        LNativeFilter.applyColorSplashRgb(srcBitmap, dstBitmap, color, ((IntParameter) getParameter(2)).getValue(), color2);
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 4103;
    }
}
