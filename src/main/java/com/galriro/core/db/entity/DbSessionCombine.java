/*
 * Holds one session_combine row (id, creation time, file name and duration, all nullable) and can
 * be passed between Android components as a Parcelable. copyValuesInto overwrites every field of
 * another instance. The Parcel constructor reads the fields back in exactly the order
 * writeToParcel writes them.
 */
package com.galriro.core.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entity mapped to table "session_combine".
 */
public class DbSessionCombine implements Parcelable {

    /**
     * Null until the row is inserted or loaded; the DAO treats the entity as keyed only once this
     * is set.
     */
    private Long id;
    /**
     * video began to make time
     */
    private Long createTime;
    private String fileName;

    /**
     * video duration
     */
    private Long durationMills;

    public DbSessionCombine() {
    }

    public DbSessionCombine(Long id, Long createTime, String fileName, Long durationMills) {
        this.id = id;
        this.createTime = createTime;
        this.fileName = fileName;
        this.durationMills = durationMills;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    /**
     * Copies all four fields, nulls included, so the target ends up holding the same values as
     * this instance. The DAO uses it to refresh an existing object from a cursor.
     */
    public void copyValuesInto(DbSessionCombine dbSessionCombine) {
        dbSessionCombine.id = id;
        dbSessionCombine.createTime = createTime;
        dbSessionCombine.fileName = fileName;
        dbSessionCombine.durationMills = this.durationMills;
    }


    public Long getDurationMills() {
        return durationMills;
    }

    public void setDurationMills(Long durationMills) {
        this.durationMills = durationMills;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the Long fields so that a null survives the parcel round trip.
        dest.writeValue(this.id);
        dest.writeValue(this.createTime);
        dest.writeString(this.fileName);
        dest.writeValue(this.durationMills);
    }

    /**
     * Reads in the order writeToParcel writes: id, createTime, fileName, durationMills. Reading in
     * any other order would put values into the wrong fields.
     */
    protected DbSessionCombine(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.createTime = (Long) in.readValue(Long.class.getClassLoader());
        this.fileName = in.readString();
        this.durationMills = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Parcelable.Creator<DbSessionCombine> CREATOR = new Parcelable.Creator<DbSessionCombine>() {
        @Override
        public DbSessionCombine createFromParcel(Parcel source) {
            return new DbSessionCombine(source);
        }

        @Override
        public DbSessionCombine[] newArray(int size) {
            return new DbSessionCombine[size];
        }
    };
}
