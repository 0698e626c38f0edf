/*
 * Adds album-entry data to Media: the encoded meta, the numeric type, download status and time,
 * size, dimensions, resolution, urls, and access to the backing DbAlbumMedia row. OriImage and
 * OriVideo implement it; SCVideo does not.
 */
package com.galriro.hover.domain;

import com.galriro.core.db.entity.DbAlbumMedia;

public interface MediaAlbumInterface extends Media {
    String getMeta();
    void setMeta(String meta);
    int getType();

    long getDownloadTime();
    void setDownloadTime(long downloadTime);
    int getStatus();
    void setStatus(int status);
    int getSize();
    int getSceneId();
    long getSessionId();
    int getWidth();
    int getHeight();
    String getResolution();
    void setResolution(String resolution);
    void setDuration(long duration);
    int getMediaId();
    String getThumbUrl();
    void setThumbUrl(String thumbUrl);
    String getUrl();
    void setUrl(String url);
    @Override
    String getName();
    /**
     * Both OriImage and OriVideo return themselves, since each one is a DbAlbumMedia.
     */
    DbAlbumMedia getAlbumMedia();

    @Override
    String getThumbPath();
    @Override
    String getVideoPath();

}
