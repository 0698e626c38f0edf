/*
 * Callbacks for a running task: position updates, completion or failure.
 */
package com.galriro.hover.view.timeline;

public interface ProgressListener {
    void onComplete();

    void onProgress(long position);

    void onError(Throwable e);
}
