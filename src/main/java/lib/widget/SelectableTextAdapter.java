/*
 * Shows each entry of an ArrayDataSource as a row of text with an indicator image at the end. A
 * click is passed through onItemClick and selectItem to the OnSelectListener as an index, and a
 * drag reorders the data source through onItemMove before the rows are moved on screen. Rows below
 * the data source's limit cannot be drop targets and keep their indicator hidden while selection
 * is enabled.
 */
package lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import res.DimenIds;
import res.DrawableIds;
import app.resources.ThemeAttrs;
import util.ResourceUtils;

public class SelectableTextAdapter extends SelectableAdapter {
    public static class ItemViewHolder extends SelectableAdapter.SelectableViewHolder {
        public final TextView title;
        public final ImageView arrow;

        public ItemViewHolder(View itemView, TextView title, ImageView arrow) {
            super(itemView);
            this.title = title;
            this.arrow = arrow;
        }

        @Override
        public void onDragEnd() {
            // Restores the normal background replaced by onDragStart.
            itemView.setBackgroundResource(DrawableIds.listItemBackground);
        }

        @Override
        public void onDragStart() {
            View focusBar = itemView;
            // Highlights the row for the length of the drag.
            focusBar.setBackgroundColor(ResourceUtils.getThemeColor(focusBar.getContext(), ThemeAttrs.highlightColor));
        }
    }

    public interface OnSelectListener {
        void onSelect(int index);
    }

    private final ArrayDataSource dataSource;
    private boolean showIndicator;
    /**
     * Null means clicks select nothing.
     */
    private OnSelectListener selectListener;

    public SelectableTextAdapter(ArrayDataSource model) {
        this.dataSource = model;
    }

    @Override
    public void onItemClick(int index, SelectableAdapter.SelectableViewHolder holder) {
        selectItem(index, (ItemViewHolder) holder);
    }

    public void bindItem(ItemViewHolder holder, int index) {
        TextView textView = holder.title;
        Context context = textView.getContext();
        CharSequence text = dataSource.getTextAt(context, index);
        textView.setText(text);

        if (isSelectionEnabled()) {
            // INVISIBLE keeps the indicator's space so titles stay aligned; with limit 2, rows 0
            // and 1 hide it and row 2 on shows it. When selection is off, GONE gives the title the
            // full width.
            holder.arrow.setVisibility(index >= dataSource.getLimit() ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.arrow.setVisibility(View.GONE);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemPadding);
        itemView.setPadding(padding, 0, padding, 0);
        itemView.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
        itemView.setBackgroundResource(DrawableIds.listItemBackground);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        AppCompatTextView titleView = ViewUtils.createTextViewWithGravity(context, Gravity.CENTER_VERTICAL);
        titleView.setSingleLine(true);
        titleView.setFocusable(false);
        titleView.setClickable(false);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 lets the title take whatever the fixed 64dp indicator leaves.
        itemView.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        ImageView indicatorView = ViewUtils.createRadioButton(context);
        indicatorView.setScaleType(ImageView.ScaleType.CENTER);
        indicatorView.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.indicatorIcon));
        itemView.addView(indicatorView, new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 64), ViewGroup.LayoutParams.MATCH_PARENT));
        // showIndicator is read here, so setIndicatorVisible only affects rows created later.
        return (ItemViewHolder) attachListeners(new ItemViewHolder(itemView, titleView, indicatorView), showIndicator, false, indicatorView);
    }

    /**
     * The holder is not used; only the index reaches the listener.
     */
    public void selectItem(int index, ItemViewHolder holder) {
        if (selectListener != null) {
            selectListener.onSelect(index);
        }
    }

    public void setIndicatorVisible(boolean visible) {
        if (visible != this.showIndicator) {
            this.showIndicator = visible;
        }
    }

    public void setOnSelectListener(OnSelectListener l) {
        this.selectListener = l;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A refused move, one targeting a position below the limit, leaves the rows untouched and
        // returns false.
        if (!dataSource.move(fromPosition, toPosition)) {
            return false;
        }
        // Runs after the data source has changed, so rebinding sees the new order.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    // The methods above under the other names screens call them by.

    public void refresh() {
        // Rebinds every row from the data source.
        notifyDataSetChanged();
    }
}
