/*
 * Photo grid adapter built on BaseMediaItemAdapter. ensureMediaItems copies the stored photo
 * records into mediaItems and tells a LocalImageFragment whether to show its empty view.
 * deleteSelected removes the records and files of checked entries, then calls refresh. Once the
 * download service connects, its photo callback refreshes the grid on changes and resets
 * in-progress items when all downloads are cancelled. getMediaType returns 1, where the video
 * adapter returns 2.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.ui.GridItemBase;
import com.galriro.hover.view.MediaItemBaseFragment;
import com.galriro.hover.view.holder.MediaViewHolder;
import com.galriro.hover.view.impl.LocalImageFragment;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaAdapter extends BaseMediaItemAdapter {

    /**
     * Kept as its own reference so ensureMediaItems can check whether the owner is a
     * LocalImageFragment and update its empty view.
     */
    private Fragment fragment2;

    public LocalMediaAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        super(context, layoutManager, fragment);
        this.fragment2 = fragment;
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    protected void ensureMediaItems() {
        List<DownloadTask> photos = MediaRecords.getPhotos();
        // A new list is built on each call, so removals in deleteSelected change only the
        // adapter's list.
        mediaItems = new ArrayList<>();
        for (DownloadTask mediaItem : photos) {
            mediaItems.add(mediaItem);
        }
        // The empty view is updated on every rebuild, so it also appears after the last photo is
        // deleted.
        if (fragment2 instanceof LocalImageFragment) {
            ((LocalImageFragment)fragment2).updateEmptyView(mediaItems.isEmpty());
        }
    }

    @Override
    public void deleteSelected() {
        List<Entry> entries = getSelectedEntries();
        for (Entry entry : entries) {
            // The entry is taken out of the in-memory list and its files are deleted before
            // refresh rebuilds the entries.
            mediaItems.remove(entry.mediaItem);
            MediaRecords.deleteMediaFiles(entry.mediaItem);
        }
        refresh();
    }

    @Override
    protected void bindItemView(MediaViewHolder vh, int position) {
        Entry entry = entries.get(position);
        GridItemBase gridItemBase = (GridItemBase) vh.itemView;
        gridItemBase.setOnClickListener(itemClickListener);
        gridItemBase.setOnLongClickListener(itemLongClickListener);
        // Stores the adapter position on the cell view alongside the shared click and long-click
        // listeners.
        gridItemBase.setTag(position);
        loadThumbnail(position, vh);
        gridItemBase.setChecked(entry.selected);
    }

    @Override
    public void onDownloadDisconnected() {
        if (downloadService != null) {
            // Clearing the callback stops the service from calling into this adapter while it is
            // disconnected.
            downloadService.setPhotoCallback(null);
        }
    }

    @Override
    public void onDownloadConnected() {
        if (downloadService != null) {
            downloadService.setPhotoCallback(new DownloadService.DownloadCallback() {

                @Override
                public void onTaskStarted(String url) {

                }

                @Override
                public void onChanged() {
                    // Rebuilds the items from the records first, then redraws the grid.
                    refresh();
                    notifyDataSetChanged();
                }

                @Override
                public void onAllCancelled() {
                    // Items still downloading are set back to state 0 in place, without rebuilding
                    // the list, and the grid is then redrawn.
                    for (DownloadTask task : mediaItems) {
                        if (task.isDownloading()) {
                            task.setState(0);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }
}
