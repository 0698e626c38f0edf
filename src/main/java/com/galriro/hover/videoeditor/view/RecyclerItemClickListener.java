/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. A GestureDetector sees
 * every event passed to onInterceptTouchEvent, and the child view under the event goes to the
 * ItemClickCallback along with its adapter position. Interception always returns false, so the
 * list still handles scrolling itself.
 */
package com.galriro.hover.videoeditor.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private ItemClickCallback listener;

    public RecyclerItemClickListener(Context context, RecyclerView recyclerView, ItemClickCallback listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent report true on the up of a
                // tap, and that is what triggers onItemClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (childView != null && RecyclerItemClickListener.this.listener != null) {
                    // The position can be RecyclerView.NO_POSITION when the child has no adapter
                    // position.
                    RecyclerItemClickListener.this.listener.onItemLongPress(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }
        });
    }


    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector is called before the null checks, so it sees every event of the gesture,
        // including those not over any child.
        if (gestureDetector.onTouchEvent(e) && childView != null && listener != null) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (listener != null) listener.onRawTouch(e);
    }

    public interface ItemClickCallback {
        void onRawTouch(MotionEvent e);
        void onItemClick(View childView, int position);
        void onItemLongPress(View childView, int position);
    }
}
