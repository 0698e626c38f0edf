/*
 * Single-method callback through which a caller receives float progress updates.
 */
package com.app.combine;

public interface ProgressListener {
    void onProgress(float progress);
}
