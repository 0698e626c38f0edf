/*
 * Lifecycle callbacks for media jobs: start, progress fraction, error, completion.
 */
package com.zz.combine.video2;

public interface AssemblyCallback {
    void onStart();

    void onProgress(float percent);

    void onError(Throwable e);

    void onFinished();
}
