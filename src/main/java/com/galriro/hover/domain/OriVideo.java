package com.galriro.hover.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;

public class OriVideo extends DbAlbumMedia implements VideoMedia {
    private Long localId;
    /**
     * Resolved at class load, so the app component must already exist.
     */
    private static final DbAlbumMediaDao mediaDao = BaseApplication.getAppComponent().getAlbumMediaDao();

    public OriVideo(DbAlbumMedia media) {
        this();
        // A rejected row has already consumed one id in this().
        if (media.getType() != 2) {
            throw new RuntimeException("type error, not video type , type = " + String.valueOf(media.getType()));
        }
        media.copyTo(this);
    }

    public OriVideo() {
        localId = IdGenerator.next();
    }

    @Override
    public Boolean isDownloadComplete() {
        // Status 2 or higher is complete; 1 is started but not complete.
        return getStatus() >= 2;
    }

    @Override
    public Boolean isDownloadStarted() {
        return getStatus() >= 1;
    }

    @Override
    public Boolean hasThumbFile() {
        return this.isDownloadStarted() && FileUtils.isExistingFile(getThumbPath());
    }

    @Override
    public Boolean hasFullFile() {
        // The full file counts only once the status also reports the download as complete.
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
        return false;
    }

    @Override
    public Boolean isVideo() {
        return true;
    }

    @Override
    public String getThumbPath() {
        return this.getLocalPath(BaseApplication.getAppContext());
    }

    @Override
    public Long getDuration() {
        // Returns the download time, not the video length.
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
    public DbAlbumMedia getAlbumMedia() {
        return this;
    }


    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Unboxed into writeLong, which relies on every constructor setting localId; readLong in
        // the parcel constructor must match it.
        dest.writeLong(this.localId);
    }

    protected OriVideo(Parcel in) {
        super(in);
        this.localId = in.readLong();
    }

    public static final Parcelable.Creator<OriVideo> CREATOR = new Parcelable.Creator<OriVideo>() {
        @Override
        public OriVideo createFromParcel(Parcel source) {
            return new OriVideo(source);
        }

        @Override
        public OriVideo[] newArray(int size) {
            return new OriVideo[size];
        }
    };

    @Override
    public Long getDurationMills() {
        // Seconds are stored and milliseconds exposed; a value of 1999 set through
        // setDurationMills is truncated to 1 second.
        return getDuration2() * 1000L;
    }

    @Override
    public void setDurationMills(Long durationMills) {
        this.setDuration(durationMills / 1000L);
    }
}
