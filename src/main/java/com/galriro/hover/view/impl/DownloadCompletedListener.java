/*
 * When a video download completes, sets the pager's current item to status 2, hides the activity's
 * button bar, rebuilds the adapter's item list keeping that item by file name, and notifies any
 * page-update listener.
 */
package com.galriro.hover.view.impl;

import com.galriro.hover.PicturePagerActivity;
import com.galriro.hover.network.DownloadService;

public final class DownloadCompletedListener implements DownloadService.OnVideoDownloadCompletedListener {

    final PicturePagerAdapter adapter;

    public DownloadCompletedListener(PicturePagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onVideoDownloadCompleted() {
        adapter.currentItem.setStatus(2);
        ((PicturePagerActivity) adapter.context).setButtonBarVisible(false);
        adapter.bindDownloads(adapter.downloadService, adapter.currentItem.fileName);
        if (adapter.listener != null) {
            adapter.listener.onUpdate();
        }
    }
}
