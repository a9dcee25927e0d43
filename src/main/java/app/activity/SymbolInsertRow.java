package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lib.widget.ViewUtils;
import picker.PickerItem;
import res.DrawableIds;

/**
 * Row whose header and label both open the item's picker. Its label shows the item's label.
 */
class SymbolInsertRow extends BaseHolder
    implements PickerItem.PickerItemListener {

    private final TextView label;

    public SymbolInsertRow(Context context, FilterPanelBar holder) {
        super(context, holder);

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerItem item = (PickerItem) getItem();
                // No item bound yet: the click does nothing.
                if (item == null) return;
                item.showPicker(context, SymbolInsertRow.this, getInitialValue());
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
     * Appends the chosen symbol at the end of dest, not at the cursor. The digit flag is not used.
     */
    @Override
    public void insertSymbol(Context context, EditText dest) {
        SymbolPicker.show(context,
            new SymbolPicker.OnSymbolSelectedListener() {
                @Override
                public void onSymbolSelected(String value, boolean digit) {
                    dest.append(value);
                }
            });
    }

    @Override
    protected void refreshLabel() {
        PickerItem item = (PickerItem) getItem();
        label.setText(item.getLabel());
    }

    /**
     * Shows the item's label and pushes its value into the parameter. Without an item it does
     * nothing.
     */
    @Override
    public void refresh() {
        PickerItem item = (PickerItem) getItem();
        if (item == null) return;
        label.setText(item.getLabel());
        getParameter().setValue(item.getValue());
    }
}
