/*
 * Removes red from strongly red pixels by passing the amount parameter to the native red-eye
 * filter. The filter keeps no state of its own, so each apply depends only on the source and the
 * parameter.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Red eye correction: strongly red pixels lose their red (best used on the eyes with the shape or
 * brush mode of the editor); the amount is the strength.
 */
class RedEyeCorrectionFilter extends BaseFilter {

    public RedEyeCorrectionFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 80);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // The raw parameter value, 0 to 100 with 80 by default, goes to native code unchanged.
        LNativeFilter.applyRedEyeFull(src, dst, ((IntParameter) getParameter(0)).getValue());
        return null;
    }
}
