/*
 * Declares a single no-argument callback, onUpdate, that returns nothing.
 */
package com.galriro.filter.callback;

public interface FilterUpdater {

    void onUpdate();
}
