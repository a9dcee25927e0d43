/*
 * Base RecyclerView adapter that shares one click, one long-click and one touch listener across
 * all rows. Each view holder tags its item view with itself, and attachListeners tags a separate
 * drag handle the same way. A listener can therefore find the holder from the view, check the
 * adapter position and call an overridable hook, logging any exception it throws. Touching a
 * handle starts a drag through an ItemTouchHelper built from a SwipeCallback, which needs
 * attachToRecyclerView and selection enabled.
 */
package lib.widget;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.ItemActionListener;
import app.recycler.ItemTouchViewHolderCallback;
import app.recycler.SwipeCallback;
import log.Log2;

public abstract class SelectableAdapter extends RecyclerView.Adapter implements ItemActionListener {
    public abstract static class SelectableViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolderCallback {
        public SelectableViewHolder(View itemView) {
            super(itemView);
            // The tag is how the shared listeners and getItemPosition find this holder from its
            // view.
            itemView.setTag(this);
        }

        /**
         * Drag callbacks do nothing by default.
         */
        @Override
        public void onDragStart() {
        }

        @Override
        public void onDragEnd() {
        }

    }

    /**
     * Listeners are created on first use and reused for every holder.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private ItemTouchHelper itemTouchHelper;
    private View.OnTouchListener touchListener;
    private boolean selectionEnabled;

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // The helper is built once; a later call attaches the same helper to the given
        // RecyclerView.
        if (itemTouchHelper == null) {
            itemTouchHelper = new ItemTouchHelper(new SwipeCallback(this));
        }
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Gets the cached adapter item position value found in view's tag holder.
     *
     * @param view assigned a valid view holder
     * @return adapter item position or -1 if not found
     */
    public int getItemPosition(View view) {
        Object tag = view.getTag();

        if (tag instanceof RecyclerView.ViewHolder) {
            int position = ((RecyclerView.ViewHolder) tag).getAdapterPosition();

            // Rejects -1, which getAdapterPosition returns for a holder without a position, and
            // positions beyond the current count.
            if (position >= 0 && position < getItemCount()) {
                return position;
            }
        }

        return -1; // not an item
    }

    /**
     * @return the selectionEnabled
     */
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * onItemClick and onItemLongClick get a position already checked against getItemCount.
     */
    public void onItemClick(int position, SelectableViewHolder holder) {
        // Override me
    }

    public boolean onItemLongClick(int position, SelectableViewHolder holder) {
        // Override me
        return false;
    }

    public void onItemPressed(int position) {
        // Override me
    }

    /**
     * Assigns the onClick behavior to view using the holder.
     *
     * @param holder SelectableViewHolder
     * @param enable - assign itemView's onClick event
     * @param longClick - long click event
     * @param notItem - view that gets the touch listener starting a drag; tagged with the holder
     */
    protected SelectableViewHolder attachListeners(final SelectableViewHolder holder, boolean enable, boolean longClick, View notItem) {
        if (enable) {
            if (clickListener == null) {
                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View iv) {
                        // The clicked view's tag yields its holder, so this single instance serves
                        // every row.
                        Object tag = iv.getTag();

                        if (tag instanceof SelectableViewHolder) {
                            SelectableViewHolder holder = (SelectableViewHolder) tag;
                            int position = holder.getAdapterPosition();

                            // Clicks are dropped when the holder has no valid position.
                            if (position >= 0 && position < getItemCount()) {
                                try {
                                    SelectableAdapter.this.onItemClick(position, holder);
                                } catch (Exception ex) {
                                    Log2.logError(ex);
                                }
                            }
                        }
                    }
                };
            }

            holder.itemView.setOnClickListener(clickListener);
        }

        if (longClick) {
            if (longClickListener == null) {
                longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View iv) {
                        Object tag = iv.getTag();

                        if (tag instanceof SelectableViewHolder) { // 'itemView'
                            SelectableViewHolder holder = (SelectableViewHolder) tag;
                            int position = holder.getAdapterPosition();

                            if (position >= 0 && position < getItemCount()) {
                                try {
                                    // The hook's result decides whether the long click is
                                    // consumed; a failure or an invalid position returns false.
                                    return SelectableAdapter.this.onItemLongClick(position, holder);
                                } catch (Exception ex) {
                                    Log2.logError(ex);
                                }
                            }
                        }

                        return false;
                    }
                };
            }

            holder.itemView.setOnLongClickListener(longClickListener);
        }

        if (notItem != null) {
            if (touchListener == null) {
                touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Drags start only while selection is enabled and after
                        // attachToRecyclerView has created the helper.
                        if (selectionEnabled && itemTouchHelper != null) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN: {
                                    Object tag = v.getTag();

                                    if (tag instanceof RecyclerView.ViewHolder) {
                                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) tag;
                                        // Unlike the click paths, onItemPressed gets the position
                                        // without a range check.
                                        SelectableAdapter.this.onItemPressed(holder.getAdapterPosition());
                                        itemTouchHelper.startDrag(holder);
                                    }

                                    break;
                                }
                            }
                        }

                        // Returning false leaves the touch unconsumed, so the view's own handling
                        // still runs.
                        return false;
                    }
                };
            }

            notItem.setOnTouchListener(touchListener);

            // A handle other than the item view needs the holder tag for the touch listener; the
            // item view already has it.
            if (notItem != holder.itemView) {
                notItem.setTag(holder);
            }
        }

        return holder;
    }

    @Override
    public void onItemSwiped(int position) {
        // Override me
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Default returns false for every move.
        return false;
    }

    @Override
    public void onItemClear(int position) {

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerview) {
        RecyclerView.LayoutManager lm = recyclerview.getLayoutManager();

        // Asks the LinearLayoutManager to recycle its children when the RecyclerView is detached
        // from the window.
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).setRecycleChildrenOnDetach(true);
        }
    }

    /**
     * @param selectionEnabled the selectionEnabled to set
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        // Read by the shared touch listener on each ACTION_DOWN, so a change applies to the next
        // press.
        this.selectionEnabled = selectionEnabled;
    }
}
