/*
 * Passes a gamma and a lift, both derived from the amount, to the native whiten filter; the filter
 * keeps no state between applies.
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
 * Whiten (teeth, skin): lightens the mid tones with a gamma of 1 + amount / 100 and lifts them a
 * little; best used with the shape or brush mode of the editor.
 */
class WhitenCorrectionFilter extends BaseFilter {

    public WhitenCorrectionFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 0, 100, 50);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        int amount = ((IntParameter) getParameter(0)).getValue();
        // Amount 50 gives gamma 1.5 and lift 5; the lift uses integer division, so amounts below
        // 10 give 0.
        LNativeFilter.applyWhiten(src, dst, 1.0f + amount / 100.0f, amount / 10);
        return null;
    }
}
