/*
 * Presents a DbSessionCombine row (a combined video) as Media. Its video, preview and thumbnail
 * files are named from the row's file name. The download flags are fixed at true, so only file
 * existence matters. order and storageId live only in memory and in parcels, and delete uses them
 * to choose which join rows to remove after deleting both files and the row itself.
 */
package com.galriro.hover.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbSessionCombine;
import com.galriro.core.db.entity.DbSessionCombineDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;

import java.util.List;

public class SCVideo extends DbSessionCombine implements Media {

    private Long localId;
    private Integer order;
    private Long storageId;
    /**
     * Resolved at class load; the app component must exist first.
     */
    private static final DbSessionCombineDao sessionDao = BaseApplication.getAppComponent().getSessionCombineDao();

    public SCVideo(DbSessionCombine combine) {
        this();
        // order and storageId are not part of the copied row; they stay null until the setters or
        // parceling fill them.
        combine.copyValuesInto(this);
    }

    public SCVideo() {
        localId = IdGenerator.next();
    }

    @Override
    public Boolean isDownloadComplete() {
        // Always true, like isDownloadStarted, so only the file checks below depend on disk state.
        return true;
    }

    @Override
    public Boolean isDownloadStarted() {
        return true;
    }

    @Override
    public Boolean hasThumbFile() {
        return FileUtils.isExistingFile(getThumbPath());
    }

    @Override
    public Boolean hasFullFile() {
        return FileUtils.isExistingFile(getVideoPath());
    }

    @Override
    public Long save() {
        return sessionDao.insert(this);
    }


    @Override
    public void delete() {
        // Files go first, then the combine row, then the join rows; an exception midway leaves the
        // later steps undone.
        FileUtils.deleteAndScan(getThumbPath());
        FileUtils.deleteAndScan(getVideoPath());

        sessionDao.delete(this);

        DbJoinSessionSCVideoDao joinSessionSCVideoDao = BaseApplication.getAppComponent().getJoinSessionScVideoDao();
        DbSessionStorageDao sessionStorageDao = BaseApplication.getAppComponent().getSessionStorageDao();

        // Both must be set to narrow the cleanup to one storage entry; otherwise every join row
        // for this video is removed.
        if (order != null && storageId != null) {

            // Finds the storage entry whose scene id equals order and whose session id equals
            // storageId.
            List<SessionStorage> list = sessionStorageDao.queryBuilder()
                    .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(order),
                            DbSessionStorageDao.Properties.sessionIdProperty.eq(storageId))
                    .build()
                    .forCurrentThread()
                    .list();

            // With no matching entry, no join rows are deleted at all; with several, only the
            // first one is used.
            if (list.size() > 0) {
                SessionStorage localJoin = list.get(0);
                // This local variable holds the storage row id and shadows the localId field.
                long localId = localJoin.getId();
                joinSessionSCVideoDao.queryBuilder().where(DbJoinSessionSCVideoDao.Properties.scIdProperty.eq(getId()),
                        DbJoinSessionSCVideoDao.Properties.sessionStorageIdProperty.eq(localId))
                        .buildDelete()
                        .forCurrentThread()
                        .executeDeleteWithoutDetachingEntities();
            }

        } else {
            joinSessionSCVideoDao.queryBuilder().where(DbJoinSessionSCVideoDao.Properties.scIdProperty.eq(getId()))
                    .buildDelete()
                    .forCurrentThread()
                    .executeDeleteWithoutDetachingEntities();
        }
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
    public String getName() {
        return getFileName();
    }

    @Override
    public String getVideoPath() {
        // A file name of clip01 gives <DCIM camera dir>clip01.mp4; the preview adds _pre, and the
        // thumbnail is clip01.jpg in the thumbnail dir.
        return MediaPathUtils.getDcimCameraPath() + getFileName() + ".mp4";
    }

    @Override
    public String getPreviewPath() {
        return MediaPathUtils.getDcimCameraPath() + getFileName() + "_pre.mp4";
    }

    @Override
    public String getThumbPath() {
        return MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext()) + getFileName() + ".jpg";
    }

    @Override
    public Long getDuration() {
        // Returns the row's creation time.
        return getCreateTime();
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public Long getStorageId() {
        return storageId;
    }

    @Override
    public void setStorageId(Long id) {
        this.storageId = id;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields come first, then localId, order and storageId; the parcel constructor
        // reads them in that order, and writeValue keeps nulls.
        super.writeToParcel(dest, flags);
        dest.writeValue(this.localId);
        dest.writeValue(this.order);
        dest.writeValue(this.storageId);
    }

    protected SCVideo(Parcel in) {
        super(in);
        this.localId = (Long) in.readValue(Long.class.getClassLoader());
        this.order = (Integer) in.readValue(Integer.class.getClassLoader());
        this.storageId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<SCVideo> CREATOR = new Parcelable.Creator<SCVideo>() {
        public SCVideo createFromParcel(Parcel source) {
            return new SCVideo(source);
        }

        public SCVideo[] newArray(int size) {
            return new SCVideo[size];
        }
    };
}
