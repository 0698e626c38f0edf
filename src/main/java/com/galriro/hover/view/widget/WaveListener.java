package com.galriro.hover.view.widget;

/**
 * Touch callbacks from ControlTouchView: a tap or a held press, each with the point as fractions of
 * the view size, and the start of a touch.
 */
public interface WaveListener {
    void onTap(float[] point);

    void onLongPress(float[] point);

    void onTouchDown();
}
