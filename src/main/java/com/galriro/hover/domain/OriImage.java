/*
 * Presents a DbAlbumMedia row of type 1 as an image Media by copying the row's fields into itself,
 * so the DAO calls act on this object directly. Each instance draws a fresh localId from
 * IdGenerator; the id is carried through parceling but is never stored in the database. Download
 * checks read the status value. Order, storage id and duration map onto sceneId, sessionId and the
 * row's duration fields.
 */
package com.galriro.hover.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;

public class OriImage extends DbAlbumMedia implements ImageMedia {
    private Long localId;
    /**
     * Resolved when the class loads, so the app component must exist before OriImage is first
     * used.
     */
    private static final DbAlbumMediaDao mediaDao = BaseApplication.getAppComponent().getAlbumMediaDao();

    public OriImage(DbAlbumMedia media) {
        this();
        // this() has already drawn a localId, so a rejected row still uses up one id.
        if (media.getType() != 1) {
            throw new RuntimeException("type error, not photo type , type = " + String.valueOf(media.getType()));
        }
        media.copyTo(this);
    }

    public OriImage() {
        localId = IdGenerator.next();
    }

    @Override
    public Boolean isDownloadComplete() {
        // Status 1 counts as started only; 2 or higher counts as both started and complete.
        return getStatus() >= 2;
    }

    @Override
    public Boolean isDownloadStarted() {
        return getStatus() >= 1;
    }

    @Override
    public Boolean hasThumbFile() {
        // An existing file is not enough on its own; the status must also show that the download
        // started.
        return this.isDownloadStarted() && FileUtils.isExistingFile(getThumbPath());
    }

    @Override
    public Boolean hasFullFile() {
        return this.isDownloadComplete() && FileUtils.isExistingFile(getVideoPath());

    }

    @Override
    public Long save() {
        return mediaDao.insert(this);
    }

    @Override
    public void delete() {
        mediaDao.delete(this);
    }

    @Override
    public Long getLocalId() {
        return localId;
    }

    @Override
    public Boolean isImage() {
        return true;
    }

    @Override
    public Boolean isVideo() {
        return false;
    }

    @Override
    public String getThumbPath() {
        return this.getLocalPath(BaseApplication.getAppContext());
    }

    @Override
    public Long getDuration() {
        // Returns the download time, not a playing length.
        return getDownloadTime();
    }

    @Override
    public Integer getOrder() {
        return getSceneId();
    }

    @Override
    public void setOrder(Integer order) {
        this.setSceneId(order);
    }

    @Override
    public Long getStorageId() {
        return getSessionId();
    }

    @Override
    public void setStorageId(Long id) {
        this.setSessionId(id);
    }

    @Override
    public Long getDurationMills() {
        // Seconds are stored and milliseconds exposed. The setter truncates, so setting 2500
        // stores 2 and reads back as 2000.
        return getDuration2() * 1000L;
    }

    @Override
    public void setDurationMills(Long durationMills) {
        this.setDuration(durationMills / 1000L);
    }

    @Override
    public DbAlbumMedia getAlbumMedia() {
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first and localId last; the parcel constructor must read them in
        // the same order.
        super.writeToParcel(dest, flags);
        dest.writeValue(this.localId);
    }

    protected OriImage(Parcel in) {
        super(in);
        this.localId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<OriImage> CREATOR = new Parcelable.Creator<OriImage>() {
        public OriImage createFromParcel(Parcel source) {
            return new OriImage(source);
        }

        public OriImage[] newArray(int size) {
            return new OriImage[size];
        }
    };
}
