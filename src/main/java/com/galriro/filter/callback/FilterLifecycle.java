/*
 * Declares two no-argument callbacks, onInit and onDraw, with no return values.
 */
package com.galriro.filter.callback;

public interface FilterLifecycle {
    void onInit();
    void onDraw();
}
