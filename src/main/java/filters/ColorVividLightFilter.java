/*
 * Builds an S-shaped tone curve once, then on each render blends it with the identity by the
 * Amount percentage. It applies the same table to red, green and blue.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ColorMapFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Vivid light: the dark half of the tones is burnt (darkTable) and the bright half dodged
 * (lightTable), which raises the contrast; the amount moves from the identity to that curve.
 */
class ColorVividLightFilter extends ColorMapFilter {
    private final int[] curve = new int[256];
    private final int[] lut = new int[256];

    public ColorVividLightFilter(Context context, String name, String title) {
        super(context, name, title);
        for (int i = 0; i < 256; i++) {
            // Below 128 the darkening curve is used and from 128 up the lightening one, so the
            // curve jumps from darkTable[127]=63 to lightTable[128]=192 at the middle.
            curve[i] = i < 128 ? darkTable[i] : lightTable[i];
        }
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 30);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // The table is rebuilt on every render so that Amount changes take effect; at the default
        // 30, input 128 maps to 147.
        buildTable(curve, ((IntParameter) getParameter(0)).getValue(), lut);
        LNativeFilter.applyColorMapRGB(src, dst, lut, lut, lut);
        return null;
    }
}
