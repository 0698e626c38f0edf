/*
 * Callback with one no-argument method, called once some piece of work has finished.
 */
package com.galriro.hover.videoeditor.callback;

/**
 * 完成回调
 */
public interface CompletionListener {
    void onCompleted();
}
