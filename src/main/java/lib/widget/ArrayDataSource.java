/*
 * Exposes a fixed array of items by position and reorders it in place, with subclasses supplying
 * each item's display text. Positions below getLimit form a head that move will not place items
 * into.
 */
package lib.widget;

import android.content.Context;

public abstract class ArrayDataSource {
    /**
     * Kept by reference, so move reorders the caller's array as well.
     */
    protected final Object[] items;

    public ArrayDataSource(Object[] items) {
        this.items = items;
    }

    public abstract String getText(Context context, Object item);

    public final Object getItem(int position) {
        if (position < 0 || position >= items.length) return null;
        return items[position];
    }

    public final int size() {
        return items.length;
    }

    /**
     * An out-of-range position or a null element both give an empty string, since getItem returns
     * null for either.
     */
    public final String getTextAt(Context context, int position) {
        Object item = getItem(position);
        if (item != null) return getText(context, item);
        return "";
    }

    public int getLimit() {
        return 0;
    }

    /**
     * Shifts the item at fromPosition to toPosition by adjacent swaps; e.g. moving 1 to 3 in
     * [a,b,c,d] gives [a,c,d,b]. Only the target is checked against the limit; both positions must
     * lie within the array.
     */
    public final boolean move(int fromPosition, int toPosition) {
        if (toPosition < getLimit())
            return false;
        if (fromPosition < toPosition) {
            while (fromPosition < toPosition) {
                Object t = items[fromPosition];
                items[fromPosition] = items[fromPosition + 1];
                items[fromPosition + 1] = t;
                fromPosition++;
            }
        } else {
            while (fromPosition > toPosition) {
                Object t = items[fromPosition];
                items[fromPosition] = items[fromPosition - 1];
                items[fromPosition - 1] = t;
                fromPosition--;
            }
        }
        return true;
    }
}
