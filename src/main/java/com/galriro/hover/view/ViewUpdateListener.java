/*
 * A one-method callback: onUpdate takes no arguments and returns nothing.
 */
package com.galriro.hover.view;

public interface ViewUpdateListener {
    void onUpdate();
}
