/*
 * Lets the user swipe a list row sideways to uncover space behind it. It does this by scrolling
 * the row's item_layout view, not by moving the row itself. ACTION_DOWN picks the row under the
 * finger and records its layout, adapter position and height, and ACTION_MOVE drags that layout
 * horizontally. ACTION_UP or ACTION_CANCEL starts a Scroller animation, which computeScroll steps
 * through frame by frame. swipeState links these steps, and the uncovered width equals the row's
 * height, so scrollX stays between 0 and itemHeight.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.galriro.hover.R;
import com.galriro.hover.videoeditor.adapter.CheckedVideoAdapter;

public class ItemRemoveRecycleView extends RecyclerView {

    private VelocityTracker velocityTracker;
    private Scroller scroller;
    /**
     * The row's item_layout view; scrolling it shifts that view's content while the row keeps its
     * place.
     */
    private View contentView;
    /**
     * swipeState is 0 when closed, 2 while animating open, 3 when open and 1 while animating
     * closed. lastX and lastY hold the previous event's coordinates so each move can be measured
     * as a delta.
     */
    private int lastX, lastY, itemHeight, itemPosition, swipeState;
    private boolean isScrollDragging, isDragging, isAnimating;
    private Context context;

    public ItemRemoveRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemRemoveRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        scroller = new Scroller(context, new LinearInterpolator());
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new row is picked only while no row is open or animating.
                if (swipeState == 0) {
                    View child = findChildViewUnder(x, y);
                    if (child != null) {
                        // Every child's holder must be a CheckedVideoAdapter.CheckedVideoViewHolder, or this
                        // cast throws ClassCastException.
                        CheckedVideoAdapter.CheckedVideoViewHolder holder = (CheckedVideoAdapter.CheckedVideoViewHolder) getChildViewHolder(child);
                        contentView = child.findViewById(R.id.item_layout);
                        itemPosition = holder.getAdapterPosition();
                        itemHeight = child.getHeight();
                    } else {
                        // A touch outside every row returns false without handing the event to
                        // RecyclerView.
                        return result;
                    }
                } else {
                    // an open item is closed again; any other state swallows the touch
                    if (swipeState == 3) {
                        // When open, scrollX equals itemHeight, so a dx of -itemHeight animates
                        // back to 0 over 200 ms. The state is set to 0 here rather than through
                        // computeScroll, and the down is not forwarded, so this tap only closes
                        // the row.
                        scroller.startScroll(contentView.getScrollX(), 0, -itemHeight, 0, 200);
                        invalidate();
                        swipeState = 0;
                    }
                    return result;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // diffX is positive when the finger moves left, which scrolls the content left and
                // uncovers more.
                int diffX = lastX - x;
                int diffY = lastY - y;
                int scrollX = contentView.getScrollX();

                // Only moves that are mostly horizontal drag the row; vertical ones fall through
                // to super so the list scrolls.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    isDragging = true;
                    // Keeps scrollX within 0 to itemHeight. For example, itemHeight 150, scrollX
                    // 140 and diffX 20 pin the row at 150. These pinned moves return without
                    // reaching super or updating lastX and lastY.
                    if (scrollX + diffX <= 0) {
                        contentView.scrollTo(0, 0);
                        return true;
                    } else if (scrollX + diffX >= itemHeight) {
                        contentView.scrollTo(itemHeight, 0);
                        return true;
                    }

                    contentView.scrollBy(diffX, 0);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                // Units of 1000 give velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float xVelocity = velocityTracker.getXVelocity();
                float yVelocity = velocityTracker.getYVelocity();

                int delta = 0, scrollX = contentView.getScrollX();
                // A fast, mostly horizontal fling decides by direction: leftward (negative) opens
                // and rightward closes. Otherwise the row snaps to whichever end is nearer. With
                // itemHeight 150 and scrollX 60, a slow release gives 60 < 75, so delta is -60 and
                // the state is 1. A -500 px/s fling from the same spot gives delta 90 and state 2.
                if (Math.abs(xVelocity) > 100 && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    if (xVelocity <= -100) {
                        delta = itemHeight - scrollX;
                        swipeState = 2;
                    } else if (xVelocity > 100) {
                        delta = -scrollX;
                        swipeState = 1;
                    }
                } else {
                    if (scrollX >= itemHeight / 2) {
                        delta = itemHeight - scrollX;
                        swipeState = 2;
                    } else if (scrollX < itemHeight / 2) {
                        delta = -scrollX;
                        swipeState = 1;
                    }
                }

                scroller.startScroll(scrollX, 0, delta, 0, 200);
                // isAnimating lets computeScroll advance the state only once this animation ends.
                isAnimating = true;
                invalidate();
                // Clearing the tracker keeps this gesture's motion out of the next gesture's
                // velocity.
                velocityTracker.clear();
                break;
            }
        }

        lastX = x;
        lastY = y;
        result = super.onTouchEvent(event);
        return result;
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves the content and invalidates to request another
        // frame.
        if (scroller.computeScrollOffset()) {
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else {
            // When the animation finishes, closing (1) becomes closed (0) and opening (2) becomes
            // open (3).
            if (isAnimating) {
                isAnimating = false;

                if (swipeState == 1) {
                    swipeState = 0;
                }

                if (swipeState == 2) {
                    swipeState = 3;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The tracker is released here and obtained again when the view is reattached.
        velocityTracker.recycle();
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // True only while the list's scroll state is SCROLL_STATE_DRAGGING.
        isScrollDragging = (state == SCROLL_STATE_DRAGGING);
    }
}
