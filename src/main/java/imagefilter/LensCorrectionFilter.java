/*
 * Lens correction filter with an Amount and a Fit/Fill scale mode. apply passes both to native
 * code together with the preview flag, and the filter supports preview mode.
 */
package imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.BaseFilter;
import filter.ChoiceParameter;
import filter.IntParameter;

import lib.image.filter.jni.LNativeFilter;

import util.ResourceUtils;

class LensCorrectionFilter extends BaseFilter {

    public LensCorrectionFilter(Context context, String str, String str2) {
        super(context, str, str2);
        // Amount runs from -200 to 200, is shown on a scale of 100 (as -200%..200%) and is applied as value / 100, e.g. 100
        // becomes 1.0.
        IntParameter intParameter = new IntParameter("Amount", ResourceUtils.getString(context, 158), -200, 200, 0);
        intParameter.setScale(100);
        addParameter(intParameter);
        // ScaleMode has two options, with Fit at index 0 selected at first.
        addParameter(new ChoiceParameter("ScaleMode", ResourceUtils.getString(context, 131), new ChoiceParameter.Option[]{new ChoiceParameter.Option("Fit", ResourceUtils.getString(context, 132)), new ChoiceParameter.Option("Fill", ResourceUtils.getString(context, 133))}, 0));
    }

    @Override
    public boolean supportsPreview() {
        return true;
    }

    @Override
    public boolean hasAdjustments() {
        // Only Amount counts, so changing ScaleMode alone while Amount is 0 reports no
        // adjustments.
        return ((IntParameter) getParameter(0)).getValue() != 0;
    }

    @Override
    public Rect apply(Bitmap bitmap, Bitmap bitmap2, boolean z) {
        // Amount is divided by 100, so -50 becomes -0.5; ScaleMode index 0 (Fit) becomes 0.0 and
        // any other index becomes 1.0.
        LNativeFilter.applyLensCorrection(bitmap, bitmap2, ((IntParameter) getParameter(0)).getValue() / 100.0f, ((ChoiceParameter) getParameter(1)).getSelectedIndex() == 0 ? 0.0f : 1.0f, isPreviewMode());
        return null;
    }

    @Override
    public int getFlags() {
        return 6913;
    }

    @Override
    public String getDescription() {
        return ResourceUtils.getString(getContext(), 600);
    }
}
