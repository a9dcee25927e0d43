/*
 * Builds and shows a dialog that lists items through a selectable adapter, with a header row
 * holding a label and a reset button above the list. Everything beyond layout goes through a
 * SortDialogCallback, which supplies each item's text, performs a confirmed reset, and is told
 * when the dialog is confirmed or dismissed. The class keeps no state; the single static method's
 * locals and the listeners that capture them carry everything.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.widget.DividerView;
import lib.widget.OptionDialogBuilder;
import lib.widget.SelectableTextAdapter;
import lib.widget.ArrayDataSource;
import lib.widget.ViewUtils;
import util.ResourceUtils;

public abstract class SortDialog {

    /**
     * Through these hooks the caller supplies labels and reacts to reset, confirm and dismiss.
     */
    public interface SortDialogCallback {

        String labelFor(Context context, Object item);

        void onReset();

        void onConfirm();

        /**
         * It does nothing by default, so callers override it only when they care about dismissal.
         */
        default void onDismiss() {

        }
    }

    public static void showSortDialog(Context context, Object[] items, int limit, SortDialogCallback callback) {
        final OptionDialogBuilder dialog = new OptionDialogBuilder(context);
        // Both the item text and the limit come from the arguments through this data source.
        final SelectableTextAdapter adapter = new SelectableTextAdapter(new ArrayDataSource(items) {
            @Override
            public String getText(Context context, Object item) {
                return callback.labelFor(context, item);
            }

            @Override
            public int getLimit() {
                return limit;
            }
        });
        adapter.setSelectionEnabled(true);
        adapter.setIndicatorVisible(false);
        final int SORT_RESET_BUTTON_WIDTH = ResourceUtils.dpToPx(context, 64);
        final int STANDARD_PADDING = ResourceUtils.getDimensionPixelSize(context, res.DimenIds.standardPadding);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(STANDARD_PADDING, 0, STANDARD_PADDING, 0);
        header.setMinimumHeight(ViewUtils.getMinHeight(context));
        layout.addView(header);
        final TextView label = ViewUtils.createStartAlignedTextView(context);
        label.setText(ResourceUtils.getString(context, 178));
        // Width 0 with weight 1 lets the label take whatever space the divider and button leave;
        // -2 is WRAP_CONTENT.
        header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        final DividerView divider = new DividerView(context);
        divider.setOrientation(1);
        divider.setDividerInsetRatio(0.5f);
        // -1 is MATCH_PARENT, so the divider spans the full header height.
        header.addView(divider, new LinearLayout.LayoutParams(-2, -1));
        final androidx.appcompat.widget.AppCompatImageButton button = ViewUtils.createSpinner(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, res.DrawableIds.resetIcon));
        button.setBackgroundResource(res.DrawableIds.buttonBackground);
        ViewUtils.setTooltipText(button, ResourceUtils.getString(context, 57));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reset asks for confirmation first; declining changes nothing.
                AlertDialogs.showConfirmDialog(context, ResourceUtils.getString(context, 58),
                        ResourceUtils.getString(context, 57), ResourceUtils.getString(context, 51),
                        null, new AlertDialogs.ConfirmCallback() {
                            @Override
                            public void onDismiss() {

                            }

                            @Override
                            public void onAccept() {
                                // Refreshing after onReset makes the list show the state the
                                // callback restored.
                                callback.onReset();
                                adapter.refresh();
                            }
                        }, "Reset.OrderDialog");
            }
        });
        header.addView(button, new LinearLayout.LayoutParams(SORT_RESET_BUTTON_WIDTH, -2));
        final View spacer = new DividerView(context);
        spacer.setPadding(0, 0, 0, ResourceUtils.dpToPx(context, 8));
        layout.addView(spacer);
        final RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.attachToRecyclerView(recyclerView);
        // Weight 1 lets the list take the dialog's remaining height.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(-1, -2, 1));
        dialog.setButtonText(1, ResourceUtils.getString(context, 51));
        dialog.setButtonText(0, ResourceUtils.getString(context, 53));
        dialog.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onClick(OptionDialogBuilder dialog, int which) {
                dialog.dismissDialog();
                if (which == 0)
                    callback.onConfirm();
            }
        });
        // onDismiss is reported from the dialog's dismiss listener rather than from the button
        // handler.
        dialog.setDismissListener(new OptionDialogBuilder.OnDismissListener() {
            @Override
            public void onDismiss(OptionDialogBuilder dialog) {
                callback.onDismiss();
            }
        });
        dialog.setCustomView(layout);
        dialog.setSizePercent(420, 0);
        dialog.show();
    }
}
