package com.galriro.hover.view.timeline;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press drag reorders timeline items. Swiping is disabled.
 */
public class TimelineDragCallback extends ItemTouchHelper.Callback {


    private TimelineAdapter adapter;

    public TimelineDragCallback(TimelineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag works up and down, along the vertical clip list. The swipe flags have no effect
        // because isItemViewSwipeEnabled returns false. The trailing add item is not a clip and is
        // not dragged.
        if (viewHolder instanceof TimelineAdapter.AddViewHolder) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move was applied, so it keeps issuing moves as
        // the item passes its neighbours. A clip is not dropped on the add item's slot, which is
        // past the last clip.
        if (target instanceof TimelineAdapter.AddViewHolder) {
            return false;
        }
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        adapter.moveClip(from, to);
        return true;
    }

    /**
     * No usage
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
