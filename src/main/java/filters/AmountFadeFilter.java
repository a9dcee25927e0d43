package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.IntParameter;
import filter.ColorMapFilter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Applies a single lookup table, filled by the inherited buildTable from lightTable, to R, G and B alike.
 */
public class AmountFadeFilter extends ColorMapFilter {
    private final int[] lut;

    public AmountFadeFilter(Context context, String name, String title) {
        super(context, name, title);
        this.lut = new int[256];
        IntParameter percentParameter = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
        percentParameter.setScale(100);
        addParameter(percentParameter);
    }

    @Override // filter.BaseFilter
    public Rect apply(Bitmap srcBitmap, Bitmap dstBitmap, boolean keepAspect) {
        // The amount (0..100, default 30) goes to buildTable unchanged.
        int value = ((IntParameter) getParameter(0)).getValue();
        buildTable(this.lightTable, value, this.lut);
        LNativeFilter.applyColorMapRGB(srcBitmap, dstBitmap, this.lut, this.lut, this.lut);
        return null;
    }

    @Override // filter.BaseFilter
    public int getFlags() {
        return 6151;
    }
}
