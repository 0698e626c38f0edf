/*
 * Callback for reporting bytes transferred so far against the total.
 */
package com.galriro.hover.network;

public interface OnProgressListener {
    public abstract void onProgressUpdate(long progress, long total);
}
