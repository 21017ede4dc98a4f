/*
 * Lets a RecyclerView reorder rows by vertical drag and forwards each step to an ItemMoveListener
 * as a pair of adapter positions. Long press never starts a drag here, so the owner has to start
 * drags through ItemTouchHelper. Moves onto a row of a different view type are refused. Holders
 * that implement DragStateListener are told when a drag begins and when it ends, and their alpha
 * is restored to 1 at the end.
 */
package com.cyteria.home.companion.presentation.device;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener listener;

    public ItemMoveCallback(ItemMoveListener listener) {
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
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        if(viewHolder.getItemViewType() != target.getItemViewType()) {
            // Refusing keeps a row from swapping with a row of another view type, and in that case
            // the listener is not called.
            return false;
        }
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if(viewHolder instanceof DragStateListener) {
                ((DragStateListener)viewHolder).onItemSelected();
            }
        }
        // Only non-idle states, when a drag or swipe starts, reach the holder here. The end of the
        // gesture is reported in clearView.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1.0f);
        if(viewHolder instanceof DragStateListener) {
            ((DragStateListener)viewHolder).onItemCleared();
        }
    }
}
