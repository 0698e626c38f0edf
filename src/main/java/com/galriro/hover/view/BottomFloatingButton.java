/*
 * A FrameLayout that sets the bottom_floating_btn_bg drawable as its own background and inflates
 * layout_bottom_button into itself as its content.
 */
package com.galriro.hover.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.galriro.hover.R;

public class BottomFloatingButton extends FrameLayout {
    public BottomFloatingButton(@NonNull Context context) {
        // The shorter constructors delegate to the three-argument one, so every construction path
        // sets the background and inflates the layout.
        this(context, null);
    }

    public BottomFloatingButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomFloatingButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Drawable bg = context.getResources().getDrawable(R.drawable.bottom_floating_btn_bg);
        setBackground(bg);
        initLayout(context);
    }

    private void initLayout(Context context) {
        // attachToRoot is true, so the inflated views are added straight into this frame as its
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_button, this, true);
    }
}
