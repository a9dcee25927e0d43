package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.IntParameter;
import lib.image.filter.jni.LNativeFilter;
import util.ResourceUtils;

/**
 * Emboss: a grey relief lit from the top left; flat areas become middle grey and the amount sets
 * the depth.
 */
class EmbossFilter extends BaseFilter {

    public EmbossFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParameter amount = new IntParameter("Amount", ResourceUtils.getString(context, 158), 1, 100, 50);
        amount.setScale(100);
        addParameter(amount);
    }

    @Override
    public int getFlags() {
        return 6151;
    }

    @Override
    public Rect apply(Bitmap src, Bitmap dst, boolean thumbnail) {
        // The kernel is rebuilt on each apply from the current amount, so its weights grow
        // linearly with it.
        int a = ((IntParameter) getParameter(0)).getValue();
        // Negative weights sit at the top left and positive ones at the bottom right, so a
        // brightness rise toward the bottom right reads as lit from the top left; the weights sum
        // to zero, so a flat area gives nothing but the 128 passed along, the middle grey of the
        // relief.
        int[] m = {
                -a, -a, 0,
                -a, 0, a,
                0, a, a};
        LNativeFilter.applyGrayConvolutionMatrix(src, dst, m, 50, 128);
        return null;
    }
}
