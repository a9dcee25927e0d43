/*
 * Fills a grid of shape icons. The constructor maps each grid position to an item index, inserting
 * empty cells so that one chosen item starts a new row; binding and clicks translate positions
 * through that map. Padding cells show as invisible buttons and ignore clicks, and a real click
 * reports the item index, not the grid position, to OnSelectListener.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lib.widget.SelectableAdapter;
import lib.widget.ViewUtils;
import shape.ShapeObject;
import util.ResourceUtils;

public class FilterListAdapter extends SelectableAdapter {

    public interface OnSelectListener {
        void onSelect(int position);
    }

    public static class ItemHolder extends SelectableAdapter.SelectableViewHolder {
        public final ImageButton button;

        public ItemHolder(ImageButton button) {
            super(button);
            this.button = button;
        }
    }

    private final ArrayList items;
    private final int selectedIndex;
    private final ColorStateList tint;
    /**
     * Maps grid position to item index; -1 marks a padding cell.
     */
    private final SparseIntArray positionMap = new SparseIntArray();
    private OnSelectListener listener;

    public FilterListAdapter(Context context, ArrayList items, int fallbackIndex,
                             int selectedIndex, int columnCount) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        int position = 0;
        // Example with columnCount 4 and fallbackIndex 6: items 0 to 5 take positions 0 to 5, at i
        // = 6 positions 6 and 7 get -1, and item 6 lands at position 8, so getItemCount is the
        // item count plus 2. With fallbackIndex 0, or an index past the end, no padding is added.
        for (int i = 0; i < items.size(); i++) {
            // pad with empty cells so the item at fallbackIndex starts a new row
            if (i == fallbackIndex) {
                while (position % columnCount != 0) {
                    this.positionMap.put(position, -1);
                    position++;
                }
            }
            this.positionMap.put(position, i);
            position++;
        }
        this.tint = ResourceUtils.getButtonTint(context);
    }

    @Override
    public int getItemCount() {
        // Counts padding cells as well as items.
        return this.positionMap.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        AppCompatImageButton button = ViewUtils.createSpinner(context);
        ItemHolder holder = new ItemHolder(button);
        return (ItemHolder) attachListeners(holder, true, false, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public void onItemClick(int position, SelectableViewHolder holder) {
        handleClick(position, (ItemHolder) holder);
    }

    public void bindItem(ItemHolder holder, int position) {
        int shapeIndex = this.positionMap.get(position);
        // Selection compares item indexes, so the highlight follows the item whatever padding sits
        // before it.
        if (shapeIndex >= 0) {
            Drawable shapeDrawable = ((ShapeObject) this.items.get(shapeIndex)).createIcon(holder.button.getContext());
            holder.button.setImageDrawable(ResourceUtils.tintDrawable(shapeDrawable, this.tint));
            holder.button.setSelected(shapeIndex == this.selectedIndex);
            holder.button.setVisibility(View.VISIBLE);
            return;
        }
        holder.button.setImageDrawable(null);
        holder.button.setSelected(false);
        // INVISIBLE rather than GONE keeps the empty cell's space in the grid.
        holder.button.setVisibility(View.INVISIBLE);
    }

    public void handleClick(int position, ItemHolder holder) {
        // Without a listener, clicks do nothing; exceptions from the listener are logged, not
        // thrown.
        if (this.listener != null) {
            try {
                int shapeIndex = this.positionMap.get(position);
                if (shapeIndex >= 0) {
                    this.listener.onSelect(shapeIndex);
                }
            } catch (Exception e) {
                log.Log2.logException(e);
            }
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
