/*
 * Adapts ItemTouchHelper gestures to an ItemActionListener, forwarding moves, swipes and releases
 * by adapter position. View holders that implement ItemTouchViewHolderCallback are also told when
 * a drag starts and ends. Long-press drag and view swipe are both disabled, so gestures begin only
 * when ItemTouchHelper.startDrag or startSwipe is called. Grids may move in all four directions
 * and cannot swipe, while other layouts move vertically and swipe horizontally. During a swipe the
 * row fades as it slides.
 */
package app.recycler;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeCallback extends ItemTouchHelper.Callback {
    private final ItemActionListener listener;

    public SwipeCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Action state 0 is ItemTouchHelper's idle state; any other value means a swipe or drag
        // has just selected this holder.
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchViewHolderCallback) {
                ItemTouchViewHolderCallback itemViewHolder = (ItemTouchViewHolderCallback) viewHolder;
                itemViewHolder.onDragStart();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        // Super runs first, then alpha goes back to 1, undoing the fade that onChildDraw() applies for
        // action state 1.
        super.clearView(recyclerView, viewHolder);

        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemTouchViewHolderCallback) {
            ItemTouchViewHolderCallback itemViewHolder = (ItemTouchViewHolderCallback) viewHolder;
            itemViewHolder.onDragEnd();
        }

        // getAdapterPosition can be RecyclerView.NO_POSITION here if the item has left the
        // adapter, so the listener may receive -1.
        listener.onItemClear(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            // 15 is UP, DOWN, LEFT and RIGHT for dragging, and 0 means grid items cannot be
            // swiped.
            return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
        }

        // 3 is UP and DOWN for dragging; 48 is START and END for swiping, so the swipe follows
        // layout direction.
        return ItemTouchHelper.Callback.makeMovementFlags(3, 48);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Holders whose view types differ never reach the listener and the move is refused.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }


        return listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // State 1 is a swipe. Opacity falls linearly with distance, so with a 400 px wide item and
        // dX of 100 the alpha is 1 - 100/400 = 0.75; clearView restores it to 1.
        if (actionState == 1) {
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }
}
