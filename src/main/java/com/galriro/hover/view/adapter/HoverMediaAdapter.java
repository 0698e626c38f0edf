/*
 * Specialises the downloadable adapter for videos: media type 2, VideoDownloadTask items, and the
 * shared download listener registered as the service's video callback on connect and cleared on
 * disconnect.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download.VideoDownloadTask;
import com.galriro.hover.view.MediaItemBaseFragment;

public class HoverMediaAdapter extends DownloadableMediaAdapter {
    public HoverMediaAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        super(context, layoutManager, fragment);
    }

    @Override
    public int getMediaType() {
        return 2;
    }

    @Override
    protected DownloadTask createMediaItem() {
        return new VideoDownloadTask();
    }

    @Override
    public void onDownloadDisconnected() {
        if (downloadService!=null) {
            // Passing null detaches the listener, so video service events stop reaching this
            // adapter.
            downloadService.setVideoCallback(null);
        }
    }

    @Override
    public void onDownloadConnected() {
        if (downloadService!=null) {
            downloadService.setVideoCallback(downloadListener);
        }
    }
}
