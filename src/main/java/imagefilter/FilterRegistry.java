/*
 * Builds a fresh array of the nine image filters in a fixed order, each given the context, an
 * internal name and a display label from ResourceUtils. Every call creates new instances, so
 * filter state is not shared between arrays.
 */
package imagefilter;

import android.content.Context;

import filter.CopyFilter;

import filter.BaseFilter;

import util.ResourceUtils;

public abstract class FilterRegistry {
    public static BaseFilter[] createFilters(Context context) {
        // The array size must match the assignments below; any slot left unassigned would stay
        // null.
        BaseFilter[] baseFilterArr = new BaseFilter[9];
        baseFilterArr[0] = new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 521));
        baseFilterArr[1] = new ColorTemperatureFilter(context, "ColorTemperatureFilter", ResourceUtils.getString(context, 480));
        baseFilterArr[2] = new WhiteBalanceFilter(context, "WhiteBalanceFilter", ResourceUtils.getString(context, 592));
        baseFilterArr[3] = new BacklightCorrectionFilter(context, "BacklightCorrectionFilter", ResourceUtils.getString(context, 593));
        baseFilterArr[4] = new PerspectiveNewCorrectionFilter(context, "PerspectiveNewCorrectionFilter", ResourceUtils.getString(context, 139));
        // The legacy perspective filter reuses the newer one's label with " II" appended, so both
        // show the same base text.
        baseFilterArr[5] = new PerspectiveCorrectionFilter(context, "PerspectiveLegacyCorrectionFilter", ResourceUtils.getString(context, 139) + " II");
        baseFilterArr[6] = new LensCorrectionFilter(context, "LensCorrectionFilter", ResourceUtils.getString(context, 594));
        baseFilterArr[7] = new RedEyeCorrectionFilter(context, "RedEyeCorrectionFilter", ResourceUtils.getString(context, 595));
        baseFilterArr[8] = new WhitenCorrectionFilter(context, "WhitenCorrectionFilter", ResourceUtils.getString(context, 596));
        return baseFilterArr;
    }
}
