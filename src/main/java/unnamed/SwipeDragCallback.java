/*
 * Grid lists allow dragging in all four directions without swiping, while other lists drag
 * vertically and swipe sideways with a fade. Long-press drag and swipe can each be switched off
 * through the public flags, which the helper reads through the two enabled methods.
 */
package unnamed;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Item touch callback that reports moved and dismissed items
 * to an {@link ItemMoveCallback}.
 */
public final class SwipeDragCallback extends ItemTouchHelper.Callback {

    public boolean dragEnabled;
    public boolean swipeEnabled;

    private final ItemMoveCallback listener;

    public SwipeDragCallback(ItemMoveCallback listener) {
        this.listener = listener;
        this.swipeEnabled = true;
        this.dragEnabled = true;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // 15 is UP|DOWN|LEFT|RIGHT in ItemTouchHelper's flag bits, and no swipe is allowed.
            int dragFlags = 15;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            // 3 is UP|DOWN for dragging and 48 is START|END for swiping.
            final int dragFlags = 3;
            final int swipeFlags = 48;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Items of different view types never swap; returning false tells the helper nothing
        // moved.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The listener's result is ignored and the move is always reported as done.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int pos = viewHolder.getAdapterPosition();
        listener.onItemDismiss(pos);
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                               float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is ItemTouchHelper's swipe state; here the view is moved and faded instead of by the
        // default drawing. For a 400 px wide item at dX = 100, alpha is 0.75.
        if (actionState == 1) {
            // Fade out the view as it moves horizontally
            final float alpha =
                    1 - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public final void clearView(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity after a swipe fade so a reused view does not stay transparent.
        viewHolder.itemView.setAlpha(1.0f);
    }
}
