/*
 * Bulges or pinches the image about its centre by handing a signed amount to the native fish eye
 * routine.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Fish eye: the middle of the image bulges out (a negative amount pinches it in).
 */
class FishEyeFilter extends BaseFilter {

    public FishEyeFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), -100, 100, 50);
        // The amount runs from -100 to 100 with a default of 50, so apply passes a value from -1
        // to 1.
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        float amount = ((IntParameter) getParameter(0)).getValue() / 100.0f;
        // The centre is the middle of src; the final argument is false only when rendering a
        // thumbnail.
        LNativeFilter.applyFishEye(src, dst, src.getWidth() / 2, src.getHeight() / 2, amount, !thumbnail);
        return null;
    }
}
