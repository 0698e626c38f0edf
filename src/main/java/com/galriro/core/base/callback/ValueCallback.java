package com.galriro.core.base.callback;

/**
 * Callback that hands a single result of type T to accept.
 */
public interface ValueCallback<T> {
    void accept(T result);
}
