/*
 * Represents one media file that can be fetched from a remote device. Its metadata sits in plain
 * fields filled through setters, and its download state is kept behind synchronized accessors.
 * Subclasses supply the type code, paths, lookup key and remote URLs. refreshState combines these:
 * it asks the DownloadService whether the remote URL is queued, then checks MediaRecords and the
 * local file to choose between CACHED and IDLE.
 */
package com.galriro.hover.download;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadService;

import java.io.File;

/**
 * Current download task.
 * <br><p>A download task is an entry of a media file.
 *
 * @see PhotoDownloadTask
 * @see VideoDownloadTask
 */
public abstract class DownloadTask {
    private static final String TAG = DownloadTask.class.getSimpleName();


    /** Task state: idle state, never be downloaded */
    public static final int IDLE = 0;
    /** Task state: download is in progress */
    public static final int DOWNLOADING = 1;
    /** Task state: download is completed */
    public static final int CACHED = 2;

    /** Task state: error occurs, need to download again */
    static final int DOWNLOAD_AGAIN = 5;


    // File info fields
    private long id;
    private long size;
    private long offset;
    private long total;
    private int errorCode;
    /**
     * Package-private rather than private, so PhotoDownloadTask can read it directly;
     * VideoDownloadTask goes through getFileName instead.
     */
    String fileName;

    // url that will use to download
    private String thumbnailUrl;
    private String previewUrl;
    private String downloadUrl;

    private String folder;

    private int retryCount;

    private long expiresAt;

    private int priority;

    private long timestamp;
    private long timeModified;
    private int duration;
    private String softwareVersion;
    private String hardwareVersion;
    private String hardwareId;
    private String dateText;


    /**
     * Plain string concatenation with no separator inserted, so the result is a child path only
     * when the directory string already ends with one.
     */
    public static String resolveCachePath(String fileName) {
        return getCacheDir() + fileName;
    }

    /**
     * Same concatenation under the app thumbnail directory; only VideoDownloadTask places its
     * thumbnails here.
     */
    public static String resolveAppCachePath(String fileName) {
        return getAppCacheDir() + fileName;
    }

    public static String getCacheDir() {
        return MediaPathUtils.getDcimCameraPath();
    }

    public static String getAppCacheDir() {
        return MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext());
    }


    /**
     * Starts as CACHED, so a task reports itself cached until refreshState or setState runs.
     * setState stores any int without a check, and only the four constants match the predicates.
     */
    private volatile int state = DownloadTask.CACHED;

    public synchronized void setState(final int state) {
        this.state = state;
    }

    public synchronized boolean isIdle() {
        return state == IDLE;
    }

    public synchronized boolean isCached() {
        return DownloadTask.CACHED == state;
    }

    public synchronized boolean isDownloading() {
        return DownloadTask.DOWNLOADING == state;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Builds a new File on every call, so the answer follows the disk rather than the state field;
     * for a video the path uses the .mp4 name.
     */
    public boolean existsLocally() {
        final File localFile = new File(getLocalPath());
        return localFile.exists();
    }

    /**
     * Returns true only when the service already holds a task for getRemoteUrl, after marking this
     * task DOWNLOADING; every other path returns false. CACHED needs both the MediaRecords entry
     * and the file on disk, so a file recorded as downloaded but since deleted becomes IDLE.
     */
    public boolean refreshState(final DownloadService service) {
        boolean downloading = service.hasTask(getRemoteUrl());
        if (downloading) {
            setState(DownloadTask.DOWNLOADING);
            return true;
        }

        boolean downloaded = MediaRecords.isDownloaded(getFileKey());
        boolean exists = existsLocally();
        // A task marked DOWNLOAD_AGAIN keeps that mark, because a refresh never overwrites it;
        // IDLE and CACHED are worked out again on each call.
        if (getState() != DOWNLOAD_AGAIN) {
            if (exists && downloaded) {
                setState(DownloadTask.CACHED);
            } else {
                setState(DownloadTask.IDLE);
            }
        }
        return false;
    }

    /**
     * For a photo the thumbnail path equals the local path, so this gives the same answer as
     * existsLocally.
     */
    public boolean hasThumbnail() {
        return new File(getThumbnailPath()).exists();
    }

    public abstract int getType();
    public abstract String getThumbnailPath();
    public abstract String getLocalPath();
    /**
     * This key is what refreshState passes to MediaRecords.isDownloaded.
     */
    public abstract String getFileKey();
    public abstract String getSourceName();
    public abstract String getRemoteUrl();
    public abstract String getRemoteThumbnailUrl();


    /** The row id of the media table record the task was read from. */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Relies on the type code rather than the class: PhotoDownloadTask returns 1, so it reads as
     * not a video.
     */
    public boolean isVideo() {
        // video tasks report type 2
        return getType() == 2;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The time the media was taken, as read into the timestamp. */
    public long getTime() {
        return timestamp;
    }

    public void setTimeModified(long timeModified) {
        this.timeModified = timeModified;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getPriority() {
        return priority;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

}
