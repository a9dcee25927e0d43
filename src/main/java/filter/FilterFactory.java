/*
 * Maps a filter-set number to the class that builds that tab's list. It also reports a list length
 * used to size thumbnail memory.
 */
package filter;

import android.content.Context;

/**
 * The filter lists of the editor's filter tabs, by set: 0 the effects ("Filter.Effect"), 1 the
 * second effects ("Filter.Effect2"), 2 the frames ("Filter.Frame").
 */
public abstract class FilterFactory {

    public static BaseFilter[] createFilters(Context context, int filterSet) {
        // Any number other than 1 or 2, including 0, falls through to the FilterRegistry list.
        if (filterSet == 1) {
            return effects.FilterCatalog.createFilters(context);
        } else if (filterSet == 2) {
            return filters2.FilterFactory.createFilters(context);
        }
        return filters.FilterRegistry.createFilters(context);
    }

    /** The length of the longest list, for the memory its thumbnails take. */
    public static int getFilterCount() {
        // Only the lists of sets 0 and 1 are compared.
        return Math.max(filters.FilterRegistry.getFilterCount(), effects.FilterCatalog.getFilterCount());
    }
}
