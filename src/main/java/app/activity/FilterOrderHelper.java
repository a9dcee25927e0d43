/*
 * Helpers for reordering arrays of color panel parameters. joinNames builds a comma-separated key
 * list. showNamedDialog hands the arrays to a ListReorderer labelled by key. applyWithRestore
 * edits a copy in a sort dialog and writes it back only when confirmed.
 */
package app.activity;

import android.content.Context;

import app.dialog.ListReorderer;
import app.dialog.SortDialog;
import log.Log2;
import util.ResourceUtils;

public abstract class FilterOrderHelper {
    public static String joinNames(ColorPanelFragment.ColorParam[] params) {
        String sort_name = "";
        for (int i = 0; i < params.length; i++) {
            // Keys are joined with commas and no trailing comma: keys a, b and c give "a,b,c", and
            // an empty array gives "".
            sort_name = sort_name + (i > 0 ? "," : "") + params[i].key;
        }
        return sort_name;
    }

    public static void showNamedDialog(String db_key, ColorPanelFragment.ColorParam[] db_history, ColorPanelFragment.ColorParam[] lastv) {
        new ListReorderer() {
            @Override
            public String labelOf(Object f) {
                return nameOf((ColorPanelFragment.ColorParam) f);
            }

            public String nameOf(ColorPanelFragment.ColorParam f) {
                return f.key;
            }
        }.apply(db_key, db_history, lastv);
    }

    public static void applyWithRestore(Context context, final ColorPanelFragment.ColorParam[] arr, final ColorPanelFragment.ColorParam[] arr2, final Runnable runnable) {
        final int array_size = arr2.length;
        // The dialog edits this copy, so arr2 stays unchanged unless onConfirm runs.
        final ColorPanelFragment.ColorParam[] array = new ColorPanelFragment.ColorParam[array_size];
        for (int i = 0; i < array_size; i++) {
            array[i] = arr2[i];
        }
        SortDialog.showSortDialog(context, array, 0, new SortDialog.SortDialogCallback() {
            @Override
            public void onConfirm() {
                for (int i2 = 0; i2 < array_size; i2++) {
                    // Confirm copies the order back into the caller's array in place, then runs
                    // the callback.
                    arr2[i2] = array[i2];
                }
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log2.error(e);
                }
            }

            @Override
            public String labelFor(Context context2, Object param) {
                return titleOf(context2, (ColorPanelFragment.ColorParam) param);
            }

            @Override
            public void onReset() {
                for (int i2 = 0; i2 < array_size; i2++) {
                    // Reset refills the copy from arr, which therefore needs at least arr2.length
                    // entries.
                    array[i2] = arr[i2];
                }
            }

            public String titleOf(Context context2, ColorPanelFragment.ColorParam param) {
                return ResourceUtils.getString(context2, param.titleRes);
            }
        });
    }
}
