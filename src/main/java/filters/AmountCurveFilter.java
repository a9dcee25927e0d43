package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import base.IntParameter;
import colormap.ColorMapFilter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Applies a single lookup table, filled by the inherited fillLut from curveA, to R, G and B alike.
 */
public class AmountCurveFilter extends ColorMapFilter {
    private final int[] lut;

    public AmountCurveFilter(Context context, String name, String title) {
        super(context, name, title);
        this.lut = new int[256];
        IntParameter percentParameter = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
        percentParameter.setScale(100);
        addParameter(percentParameter);
    }

    @Override // base.BaseFilter
    public Rect process(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        // The amount (0..100, default 30) goes to fillLut unchanged.
        int value = ((IntParameter) getParameter(0)).getValue();
        fillLut(this.curveA, value, this.lut);
        LNativeFilter.applyColorMapRGB(srcBitmap, dstBitmap, this.lut, this.lut, this.lut);
        return null;
    }

    @Override // base.BaseFilter
    public int getCategory() {
        return 6151;
    }
}
