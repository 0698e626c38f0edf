/*
 * Listens for DownloadManager broadcasts and, when the finished download matches a stored task
 * with mime type -2, updates firmware bookkeeping in the default shared preferences. The
 * previously recorded firmware file is deleted if its name differs from the new one. The new file
 * name and version are then saved, and the task row is removed.
 */
package com.galriro.hover;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galriro.core.db.table.DownloadTaskTable;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.FirmwareUpdateManager;

import java.io.File;

public class ThumbnailDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = ThumbnailDownloadReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and only positive ids are processed.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId > 0) {
            // get download task
            DownloadTaskTable downloadTask = DownloadTaskTable.findByReference(context, downloadId);
            // Any other task type, or an id with no stored task, is ignored and its row stays in
            // the table.
            if (downloadTask != null && downloadTask.getMimeType() == -2) {

                Context appContext = BaseApplication.getAppContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                String previousFileName = preferences.getString("key_latest_firmware_file", null);
                if (previousFileName != null) {
                    // delete previous firmware file of FirmwareUpdater
                    if (!previousFileName.equals(downloadTask.getThumbnailFileName())) {
                        Log.d(TAG, "Delete original firmware file for FirmwareUpdater:" + previousFileName);
                        // The path is built by joining the download directory and the file name as
                        // plain strings.
                        File previousFirmwareFile = new File(FirmwareUpdateManager.getDownloadDir() +
                                previousFileName);
                        if (previousFirmwareFile.exists()) {
                            previousFirmwareFile.delete();
                        }
                    }
                }

                // save the latest firmware file name and version of FirmwareUpdater
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("key_latest_firmware_version", downloadTask.getFirmwareVersion());
                editor.putString("key_latest_firmware_file", downloadTask.getThumbnailFileName());
                // apply() writes the preferences asynchronously; the row deletion below does not
                // wait for it.
                editor.apply();

                // remove the completed task
                DownloadTaskTable.deleteByReference(context, downloadId);
            }
        }
    }
}
