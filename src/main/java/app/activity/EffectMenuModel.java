/*
 * Keeps the tools of the editor's home tab in an order the user chooses, and lets the user change
 * it. The constructor's array is the default order, and items holds the current one. matchesOrder
 * sets the current order from a saved comma-joined string, and showPicker sets it from a dialog.
 * getOrder turns the order back into such a string, and viewArray gives the buttons in that order.
 * Each EffectItem gets its button later through setView.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The tools the editor's home tab offers, in the order the user chose. Each item names a tab of
 * the editor and carries its menu button; the order is kept as the names joined by commas
 * (AppSettings' menu order).
 */
public class EffectMenuModel {

    public interface Callback {
        void onConfirmed();
    }

    /**
     * One tool: its tab name, the string resource id of its label, and the button view, which is
     * null until setView is called.
     */
    public static class EffectItem {
        private final String name;
        private final int labelId;
        private View view;

        public EffectItem(String name, int labelId) {
            this.name = name;
            this.labelId = labelId;
        }

        /**
         * The tab id the item opens.
         */
        public String getName() {
            return name;
        }

        public int getLabelId() {
            return labelId;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    /**
     * The array given to the constructor; it sets the fallback order for tools a saved string does
     * not name.
     */
    private final EffectItem[] defaultOrder;
    /**
     * The current order; matchesOrder and OK in showPicker replace it as a whole.
     */
    private final ArrayList<EffectItem> items;

    public EffectMenuModel(EffectItem[] items) {
        this.defaultOrder = items;
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The items in their current order.
     */
    public List<EffectItem> getItems() {
        // A copy, so callers cannot reorder the model by changing the returned list.
        return new ArrayList<>(items);
    }

    /**
     * The buttons of the items in order, then extra (the add button) when not null.
     */
    public View[] viewArray(View extra) {
        ArrayList<View> views = new ArrayList<>();
        for (EffectItem item : items) {
            // Items whose button is not set yet are left out, so the array can be shorter than the
            // item count.
            if (item.getView() != null) {
                views.add(item.getView());
            }
        }
        if (extra != null) {
            views.add(extra);
        }
        return views.toArray(new View[0]);
    }

    /**
     * Joins the names in the current order; for example, items a, b, c give "a,b,c". matchesOrder
     * reads this form back.
     */
    public String getOrder() {
        StringBuilder sb = new StringBuilder();
        for (EffectItem item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item.getName());
        }
        return sb.toString();
    }

    /**
     * Puts the items in the given order (names it does not hold are skipped, items it does not name
     * follow in their default order). Returns whether the order changed.
     */
    public boolean matchesOrder(String order) {
        ArrayList<EffectItem> result = new ArrayList<>();
        if (order != null && !order.isEmpty()) {
            // Example: default [a, b, c] and order "c, x, a" give c, then a (x matches nothing),
            // then b from the default pass, so [c, a, b]. Names are trimmed before matching, and a
            // name repeated in the string is taken only once.
            for (String name : order.split(",")) {
                for (EffectItem item : defaultOrder) {
                    if (item.getName().equals(name.trim()) && !result.contains(item)) {
                        result.add(item);
                        break;
                    }
                }
            }
        }
        // Appends every default item the string did not name, in default order, so no tool is lost
        // when a saved string is partial.
        for (EffectItem item : defaultOrder) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        // Compares the lists element by element; when nothing moved, items stays untouched and the
        // caller can skip rebuilding.
        if (result.equals(items)) {
            return false;
        }
        items.clear();
        items.addAll(result);
        return true;
    }

    /**
     * Lets the user move the items up and down; OK keeps the new order and calls back.
     */
    public void showPicker(Context context, final Callback callback) {
        // The dialog edits this copy; items changes only when the first button is pressed, so
        // cancelling keeps the old order.
        final ArrayList<EffectItem> order = new ArrayList<>(items);
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        // Views are built with the dialog's own context rather than the caller's.
        final Context c = dialog.getWrapperContext();
        final LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        fillList(c, list, order);
        ScrollView scrollView = new ScrollView(c);
        scrollView.addView(list);
        dialog.setCustomView(scrollView);
        dialog.setButtonText(0, ResourceUtils.getString(c, 48));
        dialog.setButtonText(1, ResourceUtils.getString(c, 51));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder d, int which) {
                d.dismissDialog();
                // Only button 0 commits the new order; the other button just closes the dialog.
                if (which == 0) {
                    items.clear();
                    items.addAll(order);
                    if (callback != null) {
                        callback.onConfirmed();
                    }
                }
            }
        });
        dialog.show();
    }

    private void fillList(final Context c, final LinearLayout list, final ArrayList<EffectItem> order) {
        // Rebuilds every row after each move, so each row's captured index always matches its
        // current place in order.
        list.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final int index = i;
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = ViewUtils.createTextView(c);
            label.setText(ResourceUtils.getString(c, order.get(i).getLabelId()));
            // Width 0 with weight 1 gives the label all the space the two buttons leave.
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
            ImageButton up = ViewUtils.createImageButton(c);
            up.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ICON_NUDGE_UP));
            // The first row cannot move up and the last cannot move down, which keeps index - 1
            // and index + 1 inside the list.
            up.setEnabled(i > 0);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps with the row above: with [a, b, c], up on index 2 removes c to give
                    // [a, b], then inserts it at 1 to give [a, c, b].
                    order.add(index - 1, order.remove(index));
                    fillList(c, list, order);
                }
            });
            row.addView(up);
            ImageButton down = ViewUtils.createImageButton(c);
            down.setImageDrawable(ResourceUtils.getDrawable(c, DrawableIds.ICON_NUDGE_DOWN));
            down.setEnabled(i < order.size() - 1);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps with the row below: removing first shifts the next row into index, so
                    // inserting at index + 1 puts the item just after it; for example, down on
                    // index 0 of [a, b, c] gives [b, a, c].
                    order.add(index + 1, order.remove(index));
                    fillList(c, list, order);
                }
            });
            row.addView(down);
            list.addView(row);
        }
    }
}
