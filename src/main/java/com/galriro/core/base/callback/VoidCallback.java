package com.galriro.core.base.callback;

/**
 * Callback with no argument and no result; callers decide when run() fires.
 */
public interface VoidCallback {
    void run();
}
