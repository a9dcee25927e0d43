/*
 * Orders filter lists by a saved string of filter names joined by commas. sort builds the ordered
 * filter array, and restore applies it to the parallel FilterItem array by matching each filter by
 * identity. toOrderString writes the current order back as such a string. showEditor reorders a
 * copy in a dialog and only copies it into the caller's array on confirm.
 */
package app.activity;

import android.content.Context;

import app.dialog.SortDialog;
import filter.BaseFilter;
import log.Log2;

/**
 * The order of a filter list that the user chose: a string of the filter names joined by commas.
 * Filters the string does not name keep their place after the named ones, in list order.
 */
abstract class FilterOrder {

    /** Fills out with the filters of in, in the order of the string. */
    static void sort(String order, BaseFilter[] in, BaseFilter[] out) {
        // used marks filters already placed, so a repeated name in the string, or a name shared by
        // two filters, places each filter exactly once.
        boolean[] used = new boolean[in.length];
        int n = 0;
        if (order != null && !order.isEmpty()) {
            // Names are not trimmed, so "a, b" looks for " b". Example: in = [a, b, c] with order
            // "c,a" gives out = [c, a, b].
            for (String name : order.split(",")) {
                for (int i = 0; i < in.length; i++) {
                    if (!used[i] && in[i].getName().equals(name)) {
                        used[i] = true;
                        out[n++] = in[i];
                        break;
                    }
                }
            }
        }
        // out needs at least in.length slots; n ends at exactly in.length because each filter is
        // placed once.
        for (int i = 0; i < in.length; i++) {
            if (!used[i]) {
                out[n++] = in[i];
            }
        }
    }

    /** Puts the items (one per filter) into the order of the string. */
    static void restore(String order, BaseFilter[] filters, FilterItem[] items) {
        BaseFilter[] sorted = new BaseFilter[filters.length];
        sort(order, filters, sorted);
        // Reads from a snapshot because items is overwritten in place.
        FilterItem[] old = items.clone();
        for (int i = 0; i < sorted.length; i++) {
            for (FilterItem item : old) {
                // Matches by identity, so items must hold one item for every filter.
                if (item.filter == sorted[i]) {
                    items[i] = item;
                    break;
                }
            }
        }
    }

    static String toOrderString(FilterItem[] items) {
        StringBuilder sb = new StringBuilder();
        for (FilterItem item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.filter.getName());
        }
        return sb.toString();
    }

    /**
     * Lets the user reorder the items in a dialog; on confirm the new order is put into items and
     * onDone runs. Reset goes back to the order of filters.
     */
    static void showEditor(Context context, final BaseFilter[] filters, final FilterItem[] items, final Runnable onDone) {
        final int size = items.length;
        // The dialog sorts this copy; items stays as it was unless the user confirms.
        final FilterItem[] work = items.clone();
        SortDialog.showSortDialog(context, work, 0, new SortDialog.SortDialogCallback() {
            @Override
            public void onConfirm() {
                System.arraycopy(work, 0, items, 0, size);
                // A failing onDone is logged, and the new order stays in items.
                try {
                    onDone.run();
                } catch (Exception e) {
                    Log2.error(e);
                }
            }

            @Override
            public String labelFor(Context context2, Object item) {
                return ((FilterItem) item).filter.getLabel();
            }

            @Override
            public void onReset() {
                // Puts the work copy back into the order of the filters array, looking items up in
                // the caller's array, which the dialog has not changed.
                FilterItem[] byFilter = items.clone();
                for (int i = 0; i < size; i++) {
                    for (FilterItem item : byFilter) {
                        if (item.filter == filters[i]) {
                            work[i] = item;
                            break;
                        }
                    }
                }
            }
        });
    }
}
