package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup of one layout, placed by a point in window coordinates: centred on it horizontally, with
 * its bottom edge on it. A touch on the popup closes it, and so does one outside it while it is
 * cancelable; both hold until they are switched off.
 */
public class BasePopupWindow extends PopupWindow {
    protected final View rootView;
    private boolean dismissOnTouch = true;

    public BasePopupWindow(Context context, int layout) {
        super(LayoutInflater.from(context).inflate(layout, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView = getContentView();
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void setCancelable(boolean cancelable) {
        setOutsideTouchable(cancelable);
        setFocusable(cancelable);
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    /**
     * Shows or hides the popup's pointer, the view with the id arrow.
     */
    public void setArrowVisible(boolean visible) {
        rootView.findViewById(com.galriro.hover.R.id.arrow).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showAt(View parent, int x, int y) {
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAtLocation(parent, Gravity.NO_GRAVITY,
                x - rootView.getMeasuredWidth() / 2, y - rootView.getMeasuredHeight());
    }
}
