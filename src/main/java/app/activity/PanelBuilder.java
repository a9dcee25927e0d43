/*
 * Callers set a title and add rows and dividers in display order, then call build, which turns the
 * list into a vertical LinearLayout. Each Row takes the title current when it is created, so
 * setTitle must come before the rows it names. The builder keeps its rows after build. build
 * detaches each stored view from any parent before adding it, so it can be called again.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * Collects the rows of a property panel (PanelFactory.buildPropertyPanel) and lays them out when
 * built. A row is a label (column 0) followed by its control (column 1), or one view across the
 * whole width (column -1); a divider is a thin line between groups of rows. setTitle names the
 * rows that follow (their content description); with a title bar the panel starts with the first
 * title and, when a reset listener is set, a reset button.
 */
public class PanelBuilder {

    /**
     * A row holds a label, a control or both, or a full-width view, or marks a divider; its title
     * is fixed at creation.
     */
    private static final class Row {
        final String title;
        View label;
        View control;
        View full;
        boolean divider;

        Row(String title) {
            this.title = title;
        }
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    private String title;
    /**
     * The first non-null title; a leading setTitle(null) leaves it unset for the next call.
     */
    private String firstTitle;
    private View.OnClickListener resetListener;

    public void setTitle(CharSequence title) {
        this.title = title != null ? title.toString() : null;
        if (firstTitle == null) {
            firstTitle = this.title;
        }
    }

    /**
     * column -1: the view spans the row; 0: a new row with the view as its label; 1: the control
     * of the last row (a new row when the last one already has its control).
     */
    public void addRow(int column, View view) {
        if (column < 0) {
            Row row = new Row(title);
            row.full = view;
            rows.add(row);
        } else if (column == 0) {
            Row row = new Row(title);
            row.label = view;
            rows.add(row);
        } else {
            Row last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            // A control joins the last row only when that row has a label and no control yet, and
            // any column above 0 takes this branch. Example: addRow(0, a), addRow(1, b), addRow(1,
            // c) gives the rows [a|b] and [|c].
            if (last == null || last.full != null || last.divider || last.control != null) {
                last = new Row(title);
                rows.add(last);
            }
            last.control = view;
        }
    }

    public void addDivider(Context context) {
        // Dividers carry no title, so they never get a content description.
        Row row = new Row(null);
        row.divider = true;
        rows.add(row);
    }

    public void setResetListener(View.OnClickListener listener) {
        this.resetListener = listener;
    }

    public View build(Context context, boolean titleBar) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.dpToPx(context, 8);

        // With a title bar, the title takes the remaining width and the reset button sits after
        // it. Without a bar, a reset listener alone still gets a button aligned to the end.
        if (titleBar && (firstTitle != null || resetListener != null)) {
            LinearLayout bar = new LinearLayout(context);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            TextView titleView = ViewUtils.createStartAlignedTextView(context);
            titleView.setText(firstTitle != null ? firstTitle : "");
            titleView.setPadding(pad, 0, pad, 0);
            bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (resetListener != null) {
                bar.addView(createResetButton(context));
            }
            layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (resetListener != null) {
            LinearLayout bar = new LinearLayout(context);
            bar.setGravity(Gravity.END);
            bar.addView(createResetButton(context));
            layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        for (Row row : rows) {
            if (row.divider) {
                View line = new View(context);
                // A translucent grey line at least 1 px tall, with half of pad (4 dp) above and
                // below.
                line.setBackgroundColor(0x1f808080);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Math.max(1, ResourceUtils.dpToPx(context, 1)));
                lp.topMargin = pad / 2;
                lp.bottomMargin = pad / 2;
                layout.addView(line, lp);
                continue;
            }
            View rowView;
            if (row.full != null) {
                // Views are detached first, because a view that still has a parent, for example
                // from an earlier build, cannot be added to another layout.
                ViewUtils.removeFromParent(row.full);
                rowView = row.full;
            } else {
                LinearLayout line = new LinearLayout(context);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER_VERTICAL);
                if (row.label != null) {
                    ViewUtils.removeFromParent(row.label);
                    line.addView(row.label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                if (row.control != null) {
                    ViewUtils.removeFromParent(row.control);
                    // The control gets weight 1, so it fills the width the label leaves.
                    line.addView(row.control, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                rowView = line;
            }
            if (row.title != null) {
                // Each row's content description is the title of its group.
                rowView.setContentDescription(row.title);
            }
            layout.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    private View createResetButton(Context context) {
        // Makes a new button on every call; each one shares the same reset listener.
        ImageButton reset = ViewUtils.createImageButton(context);
        reset.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_RESET, ResourceUtils.getIconTint(context)));
        ViewUtils.setTooltipText(reset, ResourceUtils.getString(context, 57));
        reset.setOnClickListener(resetListener);
        return reset;
    }
}
