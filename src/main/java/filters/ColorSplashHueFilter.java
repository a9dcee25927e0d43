/*
 * Reads a source color, a hue and a tolerance of 0 to 180 (default 50), and passes them to the
 * native hue color-splash routine, which renders srcBitmap into dstBitmap.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ColorParameter;
import filter.HueParameter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

class ColorSplashHueFilter extends BaseFilter {
    public ColorSplashHueFilter(Context context, String name, String title) {
        super(context, name, title);
        addParameter(new ColorParameter("SourceColor", ResourceUtils.getString(context, 503), -1, 12));
        addParameter(new HueParameter("Hue", ResourceUtils.getString(context, 478), 180));
        IntParameter colorParameter = new IntParameter("Tolerance", ResourceUtils.getString(context, 160), 0, 180, 50);
        colorParameter.setFormatter(new IntParameter.PlainFormatter());
        addParameter(colorParameter);
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        int color = ((ColorParameter) getParameter(0)).getColor();
        // Hue and tolerance are both multiplied by ten before the native call, so a tolerance of
        // 50 is passed as 500; the trailing 0 and false are fixed arguments.
        int hue = ((HueParameter) getParameter(1)).getHue() * 10;
        LNativeFilter.applyColorSplashHue(srcBitmap, dstBitmap, color, ((IntParameter) getParameter(2)).getValue() * 10, hue, 0, false);
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 4103;
    }
}
