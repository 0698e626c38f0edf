/*
 * Handles drag-to-reorder and swipe gestures for a RecyclerView through ItemTouchHelper.
 * getMovementFlags picks the allowed directions from the layout manager. onMove, onMoved and
 * onSwiped forward adapter positions to the SwipeMoveListener set with setListener. The selection,
 * drawing and clear hooks cast each holder to CheckedVideoAdapter.CheckedVideoViewHolder, so this
 * callback works only with that adapter's holders. Those hooks move a sub-view rather than the
 * whole row: itemLayout while dragging, thumb while swiping.
 */
package com.galriro.hover.videoeditor.d;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.galriro.hover.videoeditor.adapter.CheckedVideoAdapter;

/**
 * 拖拽的回调类
 */

public class DragCallback extends ItemTouchHelper.Callback {
    /**
     * Nothing here changes these flags, so a long press always starts a drag and swiping is
     * allowed wherever getMovementFlags permits it.
     */
    private boolean longPressDragEnabled = true;
    private boolean swipeEnabled = true;
    private SwipeMoveListener listener;

    public void setListener(SwipeMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * A grid may drag in all four directions and never swipes. A horizontal list drags left or
     * right and swipes up. A vertical list drags up or down and swipes sideways. Any other layout
     * manager gets 0 for both flags.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlag = 0;
        int swipeFlag = 0;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // This check must come before LinearLayoutManager because GridLayoutManager is a subclass
        // of it. With the checks reversed, grids would get list flags.
        if (layoutManager instanceof GridLayoutManager) {
            dragFlag = ItemTouchHelper.LEFT | ItemTouchHelper.UP
                    | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            swipeFlag = 0;
        } else if (layoutManager instanceof LinearLayoutManager) {
            int orientation = ((LinearLayoutManager) layoutManager).getOrientation();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                dragFlag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                swipeFlag = ItemTouchHelper.UP;
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                swipeFlag = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            // A linear list holding exactly one item returns 0, which turns off both drag and
            // swipe. Grids never reach this check.
            if (recyclerView.getAdapter().getItemCount() == 1) {
                return 0;
            }
        }
        return makeMovementFlags(dragFlag, swipeFlag);
    }

    /**
     * Reports the live source and target positions each time a dragged item passes over another.
     * It always returns true, so ItemTouchHelper goes on to call onMoved, and the listener's
     * boolean result is ignored.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (listener != null) {
            listener.onItemMoving(source.getAdapterPosition(), target.getAdapterPosition());
        }
        return true;
    }

    /**
     * Forwards adapter positions read from the two holders instead of the fromPos and toPos
     * arguments.
     */
    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    /**
     * Forwards the swiped holder's adapter position. Nothing is removed here, so any change to the
     * data is left to the listener.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (listener != null) {
            listener.onItemSwiped(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Applies the default selected look to itemLayout for a drag and to thumb for a swipe. super
     * is not called, and a null holder, which arrives when the gesture ends, does nothing here.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).itemLayout;
            getDefaultUIUtil().onSelected(view);
        } else if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb;
            getDefaultUIUtil().onSelected(view);
        }
    }

    /**
     * Runs when a gesture ends. It resets thumb through the default UI helper, then undoes the 0.5
     * alpha and the visible mask that onChildDraw may have set.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb;
        getDefaultUIUtil().clearView(view);
        ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb.setAlpha(1);
        ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).maskView.setVisibility(View.GONE);
    }

    /**
     * Translates only itemLayout while dragging and only thumb while swiping, so the rest of the
     * row stays in place.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).itemLayout;
            getDefaultUIUtil().onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb;
            getDefaultUIUtil().onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);

            // A negative dY means the thumb is being pulled upward, the swipe direction of a
            // horizontal list. The thumb then fades to 0.5 and the mask shows, and only clearView
            // reverses that.
            if (dY < 0) {
                ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb.setAlpha(0.5f);
                ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).maskView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After the default pass, this also draws thumb on top for every action state.
     */
    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View view = ((CheckedVideoAdapter.CheckedVideoViewHolder) viewHolder).thumb;
        getDefaultUIUtil().onDrawOver(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * onItemMoving fires on each step of a drag, onItemMoved after each accepted step, and
     * onItemSwiped once a swipe completes.
     */
    public interface SwipeMoveListener {
        boolean onItemMoving(int from, int to);

        void onItemMoved(int from, int to);

        void onItemSwiped(int pos);
    }
}
