/*
 * Starts DownloadService with an explicit intent that carries one media item's download parameters
 * as extras. downloadSource first makes sure the target directory exists and then requests the
 * full file. startDownload sends the same extras flagged as a thumbnail and passes along the
 * caller's downloadAll flag.
 */
package com.galriro.hover.network;

import android.content.Context;
import android.content.Intent;

import com.galriro.core.util.Logger;

import java.io.File;

public class DownloadLauncher {

    public static void downloadSource(Context context, long mediaId, long capTime, String url, final String dir, String name, int typeMask, DownloadService downloadService) {
        ensureDirectory(dir);
        startDownloadService(context, mediaId, capTime, url, dir, name, typeMask, false, false);
    }

    /**
     * mkdirs also creates any missing parent directories, and an existing directory is left as it
     * is.
     */
    public static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Unlike downloadSource, this does not create dir before starting the service.
     */
    public static void startDownload(Context context, long mediaId, long capTime, String url, final String dir, String name, int typeMask, boolean downloadAll) {
        startDownloadService(context, mediaId, capTime, url, dir, name, typeMask, true, downloadAll);
    }

    private static void startDownloadService(Context context, long mediaId, long capTime, String url, final String dir,
                                             String name, int typeMask, boolean isThumbnail, boolean downloadAll) {
        Logger.log("MediaItemBaseFragment startService","isThumbnail: " + isThumbnail + "  all:" + downloadAll);
        // The intent carries both the action string and the explicit class; the extra keys below
        // must match the ones the receiving service reads.
        Intent intent = new Intent("com.galriro.hover.download.FOREGROUND");
        intent.setClass(context, DownloadService.class);
        intent.putExtra("media_id", mediaId);
        intent.putExtra("url", url);
        intent.putExtra("dir", dir);
        intent.putExtra("file_name", name);
        intent.putExtra("mime", typeMask);
        intent.putExtra("is_thumbnail", isThumbnail);
        intent.putExtra("taken_time", capTime);
        intent.putExtra("download_all", downloadAll);

        context.startService(intent);

    }
}
