/*
 * Describes a video download derived from one base file name. The .mp4 form names the local file
 * in the camera directory and the remote resource. The .jpg form is the MediaRecords key and names
 * the thumbnail in the app thumbnail directory.
 */
package com.galriro.hover.download;

import com.galriro.core.config.Hosts;

public class VideoDownloadTask extends DownloadTask  {


    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getThumbnailPath() {
        return resolveAppCachePath(getFileKey());
    }

    @Override
    public String getLocalPath() {
        return resolveCachePath(getSourceName());
    }

    /**
     * Example: CLIP_01.mp4 gives CLIP_01.jpg, which is also the thumbnail's file name.
     */
    @Override
    public String getFileKey() {
        return toJpgName(getFileName());
    }

    @Override
    public String getSourceName() {
        return toMp4Name(getFileName());
    }

    @Override
    public String getRemoteUrl() {
        // Built from the .mp4 name, so a task whose stored name ends in jpg still fetches the
        // video.
        return buildDownloadUrl(getSourceName());
    }

    public static String buildDownloadUrl(final String fileName) {
        return Hosts.droneUrl() + "v1/resource/download/" + fileName;
    }

    @Override
    public String getRemoteThumbnailUrl() {
        return buildVideoThumbnailUrl(getSourceName());
    }


    public static String buildVideoThumbnailUrl(final String fileName) {
        return Hosts.droneUrl() + "v1/resource/download/" + fileName + "?thumbnail=true";
    }

    /**
     * Replaces the last three characters with mp4. For example, CLIP_01.jpg (11 characters)
     * becomes CLIP_01.mp4, and a name already ending in mp4 comes back unchanged. Four characters
     * or fewer give null, and a null name throws NullPointerException.
     */
    public static  String toMp4Name(final String fileName) {
        return fileName.length() > 4 ? fileName.substring(0, fileName.length() - 3) + "mp4" : null;
    }

    public static  String toJpgName(final String fileName) {
        return fileName.length() > 4 ? fileName.substring(0, fileName.length() - 3) + "jpg" : null;
    }

}
