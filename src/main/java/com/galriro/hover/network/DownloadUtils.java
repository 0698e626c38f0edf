/*
 * Starts media downloads by packing the item's details into an intent and handing it to
 * DownloadService through startService. Both the thumbnail and the source entry points go through
 * downloadMedia; the source path first makes sure the target directory exists and always sends
 * downloadAll as false.
 */
package com.galriro.hover.network;

import android.content.Context;
import android.content.Intent;

import com.galriro.core.util.Logger;

import java.io.File;

public class DownloadUtils {

    /**
     * 下载图片或视频缩略图
     */
    public static void downloadThumbnail(Context context, long mediaId, long createTime, String url, String dir, String fileName,
                                         int mime, boolean downloadAll) {
        // Passes isThumbnail as true and forwards the caller's downloadAll flag unchanged.
        downloadMedia(context, mediaId, createTime, url, dir, fileName, mime, true, downloadAll);
    }

    /**
     * 下载图片或视频原图
     */
    public static void downloadSource(Context context, long mediaId, long createTime, String url, String dir, String fileName,
                                      int mime, DownloadService downloadService) {
        // Creates the directory before the service is started, so the downloaded file has
        // somewhere to be written.
        DownloadUtils.checkSource(dir);

        downloadMedia(context, mediaId, createTime, url, dir, fileName, mime, false, false);
    }

    private static void downloadMedia(Context context, long mediaId, long createTime, String url, String dir, String fileName,
                                      int mime, boolean isThumbnail, boolean downloadAll) {
        Logger.debug("MediaItemBaseFragment startService", "isThumbnail: " + isThumbnail + "  all:" + downloadAll);

        Intent downloadIntent = new Intent("com.galriro.hover.download.FOREGROUND");
        downloadIntent.setClass(context, DownloadService.class);
        // These extra keys must match the names the receiving service reads; note that createTime
        // travels as taken_time.
        downloadIntent.putExtra("media_id", mediaId);
        downloadIntent.putExtra("url", url);
        downloadIntent.putExtra("dir", dir);
        downloadIntent.putExtra("file_name", fileName);
        downloadIntent.putExtra("mime", mime);
        downloadIntent.putExtra("is_thumbnail", isThumbnail);
        downloadIntent.putExtra("taken_time", createTime);
        downloadIntent.putExtra("download_all", downloadAll);

        context.startService(downloadIntent);
    }

    /**
     * 目录不存在时创建目录
     */
    public static void checkSource(String dir) {
        File dirFile = new File(dir);
        // mkdirs also creates any missing parent directories; an existing directory is left as it
        // is.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }
}
