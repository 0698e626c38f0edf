package com.galriro.core.base;

/**
 * A screen that is handed its presenter.
 */
public interface DialogCallback<T> {
    void setPresenter(T presenter);
}
