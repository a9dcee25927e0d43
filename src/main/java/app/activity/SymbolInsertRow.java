package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import filter.PickerItem;
import lib.widget.ViewUtils;
import res.DrawableIds;

/**
 * Row whose header and label both open the item's picker. Its label shows the item's values.
 */
class SymbolInsertRow extends BaseHolder
    implements PickerItem.PickerItemListener {

    private final TextView label;

    public SymbolInsertRow(Context context, FilterPanelBar holder) {
        super(context, holder);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerItem item = (PickerItem) getParameter();
                // No item bound yet: the click does nothing.
                if (item == null) return;
                item.showDialog(context, SymbolInsertRow.this, isEnabled());
            }
        };

        getHeaderView().setOnClickListener(l);
        label = ViewUtils.createTextView(context, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMinimumHeight(ViewUtils.getTouchTargetSize(context));
        label.setBackgroundResource(DrawableIds.labelBackground);
        label.setOnClickListener(l);
        setContentView(label);
    }

    /**
     * The dialog committed new values: shows them and tells the bar.
     */
    @Override
    public void onChanged() {
        PickerItem item = (PickerItem) getParameter();
        if (item == null) return;
        refresh();
        getPanel().notifyChanged(item.apply());
    }

    /**
     * Shows the item's values. Without an item it does nothing.
     */
    @Override
    public void refresh() {
        PickerItem item = (PickerItem) getParameter();
        if (item == null) return;
        label.setText(item.getValueString());
    }
}
