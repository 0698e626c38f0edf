/*
 * Specialises the downloadable adapter for photos: media type 1, PhotoDownloadTask items, and the
 * shared download listener registered as the service's photo callback on connect and cleared on
 * disconnect.
 */
package com.galriro.hover.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.view.MediaItemBaseFragment;

public class DeviceMediaAdapter extends DownloadableMediaAdapter {

    public DeviceMediaAdapter(Context context, RecyclerView.LayoutManager layoutManager, MediaItemBaseFragment fragment) {
        super(context, layoutManager, fragment);
    }

    @Override
    public int getMediaType() {
        return 1;
    }

    @Override
    protected DownloadTask createMediaItem() {
        return new PhotoDownloadTask();
    }

    @Override
    public void onDownloadDisconnected() {
        if (downloadService!=null) {
            // Passing null detaches the listener, so service events stop reaching this adapter.
            downloadService.setPhotoCallback(null);
        }
    }

    @Override
    public void onDownloadConnected() {
        if (downloadService!=null) {
            downloadService.setPhotoCallback(downloadListener);
        }
    }
}
