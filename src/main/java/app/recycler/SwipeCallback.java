package app.recycler;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards swipe, move and clear events to the listener, and notifies holders implementing
 * ItemTouchViewHolderCallback when selected and cleared.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    private final ItemActionListener listener;

    public SwipeCallback(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public void A(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Action state 0 never triggers onItemSelected; super is called in every case.
        if (actionState != 0) {
            if (viewHolder instanceof ItemTouchViewHolderCallback) {
                ItemTouchViewHolderCallback itemViewHolder = (ItemTouchViewHolderCallback) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.A(viewHolder, actionState);
    }

    @Override
    public void c(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        // Super runs first, then alpha goes back to 1, undoing the fade that u() applies for
        // action state 1.
        super.c(recyclerView, viewHolder);

        viewHolder.itemView.setAlpha(1.0f);

        if (viewHolder instanceof ItemTouchViewHolderCallback) {
            ItemTouchViewHolderCallback itemViewHolder = (ItemTouchViewHolderCallback) viewHolder;
            itemViewHolder.onItemCleared();
        }

        listener.onItemClear(viewHolder.m());
    }

    @Override
    public int k(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            return ItemTouchHelper.Callback.t(15, 0);
        }

        return ItemTouchHelper.Callback.t(3, 48);
    }

    @Override
    public boolean y(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Holders whose o() values differ never reach the listener and the move is refused.
        if (viewHolder.o() != target.o()) {
            return false;
        }


        return listener.onItemMove(viewHolder.m(), target.m());
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int i) {
        listener.onItemSwiped(viewHolder.m());
    }

    @Override
    public void u(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == 1) {
            // Alpha falls linearly with the horizontal offset: dX = -150 on a 600 px wide item
            // gives 1 - 0.25 = 0.75.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.u(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }
}
