/*
 * Video grid adapter built on BaseMediaItemAdapter. ensureMediaItems reads the stored video
 * records and checks them against the files in the DCIM camera folder and the download service's
 * tasks, then rebuilds mediaItems. Some records are dropped, and for some of those a preview
 * deletion is started on a background thread. bindItemView shows each cell's duration and download
 * state. deleteSelected cancels any active downloads, removes a matching database row and deletes
 * the files. When the service connects, the adapter refreshes and installs a video callback that
 * refreshes again on every change.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download.VideoDownloadTask;
import com.galriro.hover.filter.PreviewFileManager;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.ui.GridItemBase;
import com.galriro.hover.view.MediaItemBaseFragment;
import com.galriro.hover.view.holder.MediaViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaAdapter extends BaseMediaItemAdapter {

    private static final String TAG = RemoteMediaAdapter.class.getSimpleName();

    private Context context;

    public RemoteMediaAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        super(context, layoutManager, fragment);
        this.context = context;
    }

    @Override
    public int getMediaType() {
        return 2;
    }

    @Override
    protected void ensureMediaItems() {
        // Records are read afresh on each call, and filterMedia then replaces mediaItems.
        List<DownloadTask> videos = MediaRecords.getVideos();

        filterMedia(new File(MediaPathUtils.getDcimCameraPath()), videos);
    }

    // Rebuilds mediaItems from the recorded videos, checked against the files in the camera folder
    private void filterMedia(File cameraDir, List<DownloadTask> videoTasks) {
        // A missing or unlistable camera folder leaves this list empty, so no record counts as
        // present on disk.
        final List<String> cameraFileNames = new ArrayList<>();
        if (cameraDir != null && cameraDir.isDirectory()) {
            File[] cameraFiles = cameraDir.listFiles();
            if (cameraFiles != null) {
                for (File cameraFile : cameraFiles) {
                    cameraFileNames.add(cameraFile.getName());
                }
            }
        }

        mediaItems = new ArrayList<>();

        for (DownloadTask info : videoTasks) {
            // Preview images in state 1 are skipped entirely and are never listed.
            if (info.getFileName().endsWith("_pre.jpg") && info.getState() == 1) {
                continue;
            }

            boolean hasPreviewTask = false;
            String name = info.getFileName();
            // Takes the three characters before the four-character extension. For "clip_pre.jpg"
            // (length 12), substring(5, 8) gives "pre".
            String suffix = name.substring(name.length() - 7, name.length() - 4);

            if (!suffix.equals("pre")) {
                // For a non-preview record, searches every record for its preview partner by
                // comparing names with the extension replaced. For info "clip.jpg", previewName is
                // "clip_pre.mp4", and a record "clip_pre.jpg" also becomes "clip_pre.mp4", so it
                // matches.
                for (DownloadTask downloadTask : videoTasks) {
                    String videoFileName = downloadTask.getFileName();
                    final String videoName = videoFileName.substring(0, videoFileName.length() - 4) + ".mp4";
                    final String previewName = info.getFileName().substring(0, info.getFileName().length() - 4) + "_pre.mp4";
                    if (videoName.equals(previewName)) {
                        hasPreviewTask = true;
                        break;
                    }
                }
            }

            // A record that has a preview partner is listed only while the camera folder does not
            // yet hold that preview's .mp4 file.
            if (hasPreviewTask) {
                String previewFileName = info.getFileName().substring(0, info.getFileName().length() - 4) + "_pre.mp4";
                boolean equal = false;
                for (String cameraFileName : cameraFileNames) {
                    if (previewFileName.equals(cameraFileName)) {
                        equal = true;
                        break;
                    }
                }
                if (!equal) {
                    mediaItems.add(info);
                }
            } else {
                // A record with no preview and a state other than 1 is listed only if the camera
                // folder holds its .mp4 file. Even then, state 5 records are handled first by the
                // two checks below.
                if (info.getState() != 1) {
                    String localVideoName = info.getFileName().substring(0, info.getFileName().length() - 4) + ".mp4";
                    boolean equal = false;
                    for (String cameraFileName : cameraFileNames) {
                        if (localVideoName.equals(cameraFileName)) {
                            equal = true;
                            break;
                        }
                    }
                    if (equal) {
                        // State 5 with an error code of zero or less is not listed, and its
                        // preview is deleted in the background.
                        if (info.getState() == 5 && info.getErrorCode() <= 0) {
                            removeFromFilter(info.getFileName());
                        } else if (info.getState() == 5 && downloadService != null && downloadService.hasTask(info.getRemoteUrl().substring(0, info.getRemoteUrl().length() - 8) + ".mp4")) {
                            Log.d(TAG, "current video is in downloading");
                        } else {
                            mediaItems.add(info);
                        }
                    }
                } else {
                    // Records in state 1 with no preview partner reach this branch and are listed
                    // without any check of the camera folder.
                    if (info.getState() == 5 && downloadService != null && downloadService.hasTask(info.getRemoteUrl().substring(0, info.getRemoteUrl().length() - 8) + ".mp4")) {
                        Log.d(TAG, "current video is in downloading");
                    } else {
                        mediaItems.add(info);
                    }
                }
            }

            // A record whose download is still active in the service is always listed, whatever
            // the filtering above decided. The contains check stops it from being added twice.
            if (info.isDownloading() && downloadService != null && downloadService.hasTask(info.getRemoteUrl()) && !mediaItems.contains(info)) {
                mediaItems.add(info);
            }
        }
    }

    private void removeFromFilter(final String fileName) {
        // The deletion runs on a new thread, so filtering during refresh does not wait for file
        // work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreviewFileManager.getInstance(context.getApplicationContext()).deletePreview(fileName);
            }
        }).start();
    }

    @Override
    protected void bindItemView(MediaViewHolder vh, int position) {
        Entry entry = entries.get(position);
        GridItemBase gridItemBase = (GridItemBase) vh.itemView;
        gridItemBase.setOnClickListener(itemClickListener);
        gridItemBase.setOnLongClickListener(itemLongClickListener);
        gridItemBase.setTag(position);
        // The cast requires every entry in this adapter to be a VideoDownloadTask. The duration
        // label is formatted from getErrorCode.
        VideoDownloadTask videoTask = ((VideoDownloadTask) entry.mediaItem);
        gridItemBase.setDuration(CommonUtils.formatMinutesSeconds(videoTask.getErrorCode()));
        gridItemBase.setState(videoTask.getState());
        loadThumbnail(position, vh);
        gridItemBase.setChecked(entry.selected);
    }

    @Override
    public void deleteSelected() {
        List<Entry> entries = getSelectedEntries();
        for (Entry entry : entries) {
            // Both the video download and the thumbnail download are cancelled before the files
            // are deleted.
            if (entry.mediaItem.isDownloading()) {
                downloadService.cancelTask(entry.mediaItem.getRemoteUrl());
                downloadService.cancelTask(entry.mediaItem.getRemoteThumbnailUrl());
            }
            // For a preview image, the database row of its base name is removed. For example,
            // "clip_pre.jpg" becomes "clip.jpg" in the media table.
            if (entry.mediaItem.getFileName().endsWith("pre.jpg")) {
                String fileName = entry.mediaItem.getFileName();
                fileName = fileName.substring(0, fileName.length() - "_pre.jpg".length()) + ".jpg";
                HoverDbHelper.getInstance(context).delete("media", "file_name=?", new String[]{fileName});
            }
            MediaRecords.deleteMediaFiles(entry.mediaItem);
        }
        refresh();
    }

    @Override
    public void onDownloadDisconnected() {
        if (downloadService != null) {
            downloadService.setVideoCallback(null);
        }
    }

    @Override
    public void onDownloadConnected() {
        // Refreshing here lets the filter's hasTask checks run now that downloadService is
        // connected.
        refresh();
        if (downloadService != null) {
            downloadService.setVideoCallback(new DownloadService.DownloadCallback() {

                @Override
                public void onTaskStarted(String url) {

                }

                @Override
                public void onChanged() {
                    refresh();
                    notifyDataSetChanged();
                }

                @Override
                public void onAllCancelled() {
                    // Items still downloading are set back to state 0 in place, and the grid is
                    // redrawn without re-filtering.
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
