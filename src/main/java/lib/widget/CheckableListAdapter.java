/*
 * Keeps a list of items, each paired with a checked flag, and shows them as rows holding a single
 * checkbox. A click on a row toggles the checkbox through its CheckableLayout and copies the new
 * state back into the list, while binding copies the stored state onto recycled rows, so the list
 * stays the source of truth. Checked and unchecked items can then be read back in list order.
 */
package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import res.DimenIds;
import res.DrawableIds;
import res.ViewIds;
import util.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CheckableListAdapter extends SelectableAdapter {
    private static class CheckableItem {
        Object item;
        boolean checked;

        public CheckableItem(Object item, boolean checked) {
            this.item = item;
            this.checked = checked;
        }
    }

    public static class CheckableViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final CheckableLayout container;
        public final CheckBox checkBox;

        public CheckableViewHolder(CheckableLayout view, CheckBox checkBox) {
            super(view);
            this.container = view;
            this.checkBox = checkBox;
        }
    }

    /**
     * Holds CheckableItem entries in display order; adapter positions index straight into it.
     */
    private final ArrayList items = new ArrayList();
    /**
     * Read only when a row is created, so a change reaches only rows built afterwards.
     */
    private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;

    /**
     * Neither add method notifies the RecyclerView of the new rows.
     */
    protected void addItem(Object object, boolean checked) {
        items.add(new CheckableItem(object, checked));
    }

    protected void addItems(ArrayList objects, boolean checked) {
        Iterator itr = objects.iterator();
        while (itr.hasNext()) {
            items.add(new CheckableItem(itr.next(), checked));
        }
    }

    /**
     * Returns a new list, in list order, of the wrapped objects whose flag is set; empty when none
     * are.
     */
    public ArrayList getCheckedItems() {
        ArrayList items = new ArrayList();
        for (int i = 0, n = this.items.size(); i < n; i++) {
            if (((CheckableItem) this.items.get(i)).checked)
                items.add(((CheckableItem) this.items.get(i)).item);
        }
        return items;
    }

    protected abstract String getItemText(Context context, Object item);

    public ArrayList getUncheckedItems() {
        ArrayList items = new ArrayList();
        for (int i = 0, n = this.items.size(); i < n; i++) {
            if (!((CheckableItem) this.items.get(i)).checked)
                items.add(((CheckableItem) this.items.get(i)).item);
        }
        return items;
    }

    /**
     * False for an empty list.
     */
    public boolean hasChecked() {
        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            CheckableItem item = (CheckableItem) itr.next();
            if (item.checked) return true;
        }
        return false;
    }

    public void bindItem(CheckableViewHolder holder, int index) {
        CheckableItem item = (CheckableItem) items.get(index);
        // Goes through the layout, which forwards to the checkbox found by ViewIds.checkBox.
        holder.container.setChecked(item.checked);
        CheckBox checkBox = holder.checkBox;
        checkBox.setText(getItemText(checkBox.getContext(), item.item));
        // Called after the text is set, so an override sees the box with its text already in
        // place.
        onBindCheckBox(item.item, holder.checkBox);
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof CheckableLayout) {
                Object tag = v.getTag();
                // Only rows whose tag holds their ViewHolder respond; other clicks are ignored.
                if (tag instanceof RecyclerView.ViewHolder) {
                    int position = ((RecyclerView.ViewHolder) tag).getAdapterPosition();
                    // getAdapterPosition is negative while the row has no position, e.g. during a
                    // pending layout, so such clicks are dropped.
                    if (position >= 0 && position < getItemCount()) {
                        CheckableLayout checkable = (CheckableLayout) v;
                        // Toggling first and then reading isChecked stores what the checkbox now
                        // shows rather than a separately flipped flag.
                        checkable.toggle();
                    ((CheckableItem) items.get(position)).checked = checkable.isChecked();
                    }
                }
            }
        }
    };

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        CheckableLayout mainLayout = new CheckableLayout(context);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Ties the row's Checkable calls to the checkbox given this id below.
        mainLayout.setCheckableId(ViewIds.checkBox);
        mainLayout.setBackgroundResource(DrawableIds.listItemBackground);
        int px8dp = ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemPadding);
        mainLayout.setPadding(px8dp, 0, px8dp, 0);
        mainLayout.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
        mainLayout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        AppCompatCheckBox checkBox = ViewUtils.createCenteredWidget(context);
        checkBox.setId(ViewIds.checkBox);
        checkBox.setSingleLine(true);
        checkBox.setEllipsize(ellipsize);
        // The checkbox takes no clicks or focus, so touches reach the row's listener; duplicated
        // parent state makes it draw the row's pressed state.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setDuplicateParentStateEnabled(true);
        mainLayout.addView(checkBox);
        mainLayout.setOnClickListener(itemClickListener);
        return (CheckableViewHolder) attachListeners(new CheckableViewHolder(mainLayout, checkBox), false, false, null);
    }

    protected void onBindCheckBox(Object item, CheckBox checkBox) {
    }

    /**
     * Sets every flag and rebinds all rows so visible checkboxes match.
     */
    public void setAllChecked(boolean checked) {
        Iterator itr = items.iterator();
        while (itr.hasNext()) {
            CheckableItem item = (CheckableItem) itr.next();
            item.checked = checked;
        }
        notifyDataSetChanged();
    }

    protected void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckableViewHolder) holder, position);
    }
}
