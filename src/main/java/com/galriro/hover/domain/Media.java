/*
 * Common contract for local media items (album images and videos as well as combined videos),
 * covering ordering, storage ids, download and file checks, file paths and persistence. It extends
 * Parcelable, so each implementation must write and read its fields in one matching order.
 */
package com.galriro.hover.domain;

import android.os.Parcelable;

public interface Media extends Parcelable {
    // common
    Long getLocalId();
    String getName();
    Long getDuration();
    Integer getOrder();
    void setOrder(Integer order);
    Long getStorageId();
    void setStorageId(Long id);
    Long getDurationMills();
    void setDurationMills(Long durationMills);

    // common check
    Boolean isImage();
    Boolean isVideo();
    Boolean isDownloadStarted();
    Boolean isDownloadComplete();
    Boolean hasThumbFile();
    Boolean hasFullFile();

    // file path
    String getThumbPath();
    String getVideoPath();
    String getPreviewPath();

    // db
    Long save();
    void delete();
}
