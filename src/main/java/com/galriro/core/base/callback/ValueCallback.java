package com.galriro.core.base.callback;

/**
 * Callback that hands a single result of type T to accept2.
 */
public interface ValueCallback<T> {
    void accept2(T result);
}
