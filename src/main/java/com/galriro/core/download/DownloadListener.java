/*
 * Callbacks for a download task's lifecycle; DownloadTask delivers each one on the main thread,
 * and passes error codes through onStatusChanged.
 */
package com.galriro.core.download;

/**
 * 任务下载监听器
 */

public interface DownloadListener {
    void onWaiting(DownloadTask task);
    void onStarted(DownloadTask task);
    void onProgress(DownloadTask task);
    void onCompleted(DownloadTask task);
    void onPaused(DownloadTask task);
    void onCancelled(DownloadTask task);
    void onStatusChanged(DownloadTask task, int status);
}
