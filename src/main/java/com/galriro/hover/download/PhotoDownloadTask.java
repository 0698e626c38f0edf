/*
 * Describes a photo download in which one file name serves as the local name, the MediaRecords key
 * and the source name. Both the file and its thumbnail resolve to that name in the camera
 * directory. The remote file and its thumbnail share one resource path, and the thumbnail form
 * adds a query flag.
 */
package com.galriro.hover.download;

import com.galriro.core.config.Hosts;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;

public class PhotoDownloadTask extends DownloadTask {

    @Override
    public int getType() {
        return 1;
    }

    public String getThumbnailPath() {
        return resolveCachePath(fileName);
    }

    public String getLocalPath() {
        return resolveCachePath(fileName);
    }

    public String getFileKey() {
        return getFileName();
    }

    @Override
    public String getSourceName() {
        return getFileName();
    }

    @Override
    public String getRemoteUrl() {
        // This is the URL refreshState looks up in DownloadService, not the form built by
        // buildDownloadUrl.
        return Hosts.droneUrl() + "v1/resource/download/" + getFileName();
    }


    public static String buildThumbnailUrl(String fileName) {
        return Hosts.droneUrl() + "thumbnail/" + fileName;
    }

    /**
     * Picks the path from the connected device's firmware string, which is read through
     * HoverController on every call. At or above the compared version the file is under download/;
     * below it, the file sits directly under the host root.
     */
    public static String buildDownloadUrl(final String fileName) {
        String downloadUrl;
        String currentFirmware = HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion();
        if (VersionUtils.isAtLeastVersion(currentFirmware, "1-1.5-1.0.9")) {
            downloadUrl = Hosts.droneUrl() + "download/" + fileName;
        } else {
            downloadUrl = Hosts.droneUrl() + fileName;
        }
        return downloadUrl;
    }

    /**
     * Keeps all but the last three characters and appends jpg. For example, IMG_0001.mp4 (12
     * characters) becomes IMG_0001.jpg. Names of four characters or fewer give null.
     */
    public static String toJpgName(final String fileName) {
        return fileName.length() > 4 ? fileName.substring(0, fileName.length() - 3) + "jpg" : null;
    }

    @Override
    public String getRemoteThumbnailUrl() {
        return Hosts.droneUrl() + "v1/resource/download/" + getFileName() + "?thumbnail=true";
    }
}
