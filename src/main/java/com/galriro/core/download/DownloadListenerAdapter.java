/*
 * Gives empty waiting, cancelled and paused callbacks, so subclasses implement only started,
 * progress, completed and status-change handling.
 */
package com.galriro.core.download;

/**
 * 任务下载监听器的适配器
 */

public abstract class DownloadListenerAdapter implements DownloadListener {
    @Override
    public void onWaiting(DownloadTask task) {

    }

    @Override
    public void onCancelled(DownloadTask task) {

    }

    @Override
    public void onPaused(DownloadTask task) {

    }
}
