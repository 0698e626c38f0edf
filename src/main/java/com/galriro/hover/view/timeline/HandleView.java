/*
 * A fixed-width View that shows a drawable as its background and carries an index and a pressed
 * flag. Its touch target is the hit rectangle grown by a slop on each side. Either horizontal slop
 * can be set to zero and later restored through resetSlop, so neighbouring handles need not
 * overlap.
 */
package com.galriro.hover.view.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

@SuppressLint("ViewConstructor")
class HandleView extends View {

    private final int defaultSlop;

    private int index;
    private int width;
    private boolean pressed;
    private Drawable drawable;
    private int leftSlop;
    private int rightSlop;

    public HandleView(Context context, int width, Drawable drawable) {
        super(context);
        this.width = width;
        this.drawable = drawable;
        // 40 dp in pixels for the display's density, for example 120 px at a density of 3.
        defaultSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        leftSlop = defaultSlop;
        rightSlop = defaultSlop;
        setBackground(this.drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is forced to the stored value and height takes the parent's offered size, both
        // EXACTLY; the drawable is then sized to match.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
        drawable.setBounds(0, 0, width, getMeasuredHeight());
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        setBackground(this.drawable);
    }

    public int getIndex() {
        return index;
    }

    /**
     * getHitRect gives parent coordinates, so x and y must be in parent coordinates too. With a
     * hit rect from 100 to 130 and a slop of 120 px, x from -20 to 250 hits; after
     * disableLeftSlop, x from 100 to 250.
     */
    public boolean hitTest(int x, int y) {
        Rect bounds = new Rect();
        getHitRect(bounds);
        bounds.left -= leftSlop;
        bounds.right += rightSlop;
        bounds.top -= defaultSlop;
        bounds.bottom += defaultSlop;
        return bounds.contains(x, y);
    }

    public void resetSlop() {
        leftSlop = defaultSlop;
        rightSlop = defaultSlop;
    }

    public void disableLeftSlop() {
        this.leftSlop = 0;
    }

    public void disableRightSlop() {
        this.rightSlop = 0;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Pressed state lives only in this field; setPressed does not call the View implementation.
     */
    @Override
    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
