/*
 * Builds the second effect list. createFilters returns fresh instances in the order the list shows
 * them, each named after its class and labelled from string resources. getFilterCount states the
 * size without creating any filter.
 */
package effects;

import android.content.Context;

import filter.BaseFilter;
import filter.CopyFilter;
import util.ResourceUtils;

/**
 * The second list of effects ("Filter.Effect2"): effects that change the shape of the image
 * rather than its colours.
 */
public abstract class FilterCatalog {

    /** A new instance of every filter on each call; the name is the class name. */
    public static BaseFilter[] createFilters(Context context) {
        // Each call gives new objects, so state such as a touch point or parameter values is never
        // shared between two arrays. The name strings are keys for presets and history, so
        // changing one orphans whatever was saved under it.
        return new BaseFilter[]{
                new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 521)),
                new RoundCornersFilter(context, "RoundCornersFilter", ResourceUtils.getString(context, 564)),
                new ReflectionFilter(context, "ReflectionFilter", ResourceUtils.getString(context, 565)),
                new MirrorFilter(context, "MirrorFilter", ResourceUtils.getString(context, 566)),
                new TrimAlphaFilter(context, "TrimAlphaFilter", ResourceUtils.getString(context, 567)),
                new StretchFilter(context, "StretchFilter", ResourceUtils.getString(context, 568)),
                new SkewFilter(context, "SkewFilter", ResourceUtils.getString(context, 569)),
                new FishEyeFilter(context, "FishEyeFilter", ResourceUtils.getString(context, 570)),
                new UnderwaterFilter(context, "UnderwaterFilter", ResourceUtils.getString(context, 571)),
                new SquareFilter(context, "SquareFilter", ResourceUtils.getString(context, 572)),
                new CircleFilter(context, "CircleFilter", ResourceUtils.getString(context, 573)),
                new CutoutFilter(context, "CutoutFilter", ResourceUtils.getString(context, 574)),
        };
    }

    /** The number of filters createFilters returns. */
    public static int getFilterCount() {
        // The count is hard-coded and must change together with the array above.
        return 12;
    }
}
