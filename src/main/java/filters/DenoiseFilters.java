/*
 * Builds the Denoise presets, three median filters and one smoothing filter, each given its
 * internal name and a localized title from the resources.
 */
package filters;

import android.content.Context;

import filter.BaseFilter;
import util.ResourceUtils;

/**
 * The presets of the Denoise tab: median filters of 3x3, 5x5 and 7x7 pixels, and an
 * edge-preserving smoothing with its own radius and threshold.
 */
public abstract class DenoiseFilters {

    /**
     * Returns a new array with new filter instances on each call, in the order the presets are
     * listed.
     */
    public static BaseFilter[] create(Context context) {
        // The last MedianFilter argument is a radius, and the window side is 2 radius + 1, so 1, 2
        // and 3 give the 3x3, 5x5 and 7x7 windows.
        return new BaseFilter[]{
                new MedianFilter(context, "Median3x3Filter", ResourceUtils.getString(context, 603), 1),
                new MedianFilter(context, "Median5x5Filter", ResourceUtils.getString(context, 604), 2),
                new MedianFilter(context, "Median7x7Filter", ResourceUtils.getString(context, 605), 3),
                new DenoiseSmoothFilter(context, "DenoiseFilter", ResourceUtils.getString(context, 601)),
        };
    }
}
