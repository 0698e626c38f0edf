/*
 * Integer codes for a media item's download state: minus one when not downloaded, zero while
 * downloading, and positive values naming which photo or video part is fetched.
 */
package com.galriro.hover.network;

public class DownloadStatus {

    /** 未下载 */
    public static final int NOT_DOWNLOAD = -1;

    /** 下载中 */
    public static final int DOWNLOADING = 0;

    /** 下载照片缩略图 */
    public static final int DOWNLOAD_PHOTO_THUMBNAIL = 0x1;

    /** 下载照片原图 */
    public static final int DOWNLOAD_PHOTO_SOURCE = 0x2;

    /** 下载视频缩略图 */
    public static final int DOWNLOAD_VIDEO_THUMBNAIL = 0x1;

    /** 下载视频预览 */
    public static final int DOWNLOAD_VIDEO_PREVIEW = 0x4;

    /** 下载视频原文件 */
    public static final int DOWNLOAD_VIDEO_SOURCE = 0x6;
}
