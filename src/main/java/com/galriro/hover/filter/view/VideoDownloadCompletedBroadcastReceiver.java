/*
 * Each broadcast this receiver gets, whatever its intent, makes the adapter passed to the
 * constructor reload and then redraw its items; the receiver holds no other state.
 */
package com.galriro.hover.filter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galriro.hover.view.adapter.BaseMediaItemAdapter;

/**
 * Reloads a media grid when a video download completes
 * ("android.intent.action.VIDEO_DOWNLOAD_COMPLETED").
 */
public class VideoDownloadCompletedBroadcastReceiver extends BroadcastReceiver {
    private final BaseMediaItemAdapter adapter;

    public VideoDownloadCompletedBroadcastReceiver(BaseMediaItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refresh runs first so that the rebind notifyDataSetChanged triggers sees the reloaded
        // data.
        adapter.refresh();
        adapter.notifyDataSetChanged();
    }
}
