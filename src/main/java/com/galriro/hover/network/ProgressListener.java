package com.galriro.hover.network;

/**
 * Receives upload progress as the bytes sent so far out of the total.
 */
public interface ProgressListener {
    void onProgress(long progress, long total);
}
