/*
 * Carries one video's name, path, duration, size, thumbnail path, pick state, mute flag, trim
 * bounds, offset and 4K flag. It can be handed between components either as a Parcelable or as a
 * Serializable. writeToParcel and the Parcel constructor handle the same twelve fields in the same
 * order, so any field added or moved must change in both. Each boolean travels as a single byte.
 */
package com.galriro.hover.videoeditor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 视频的bean
 */
public class VideoInfo implements Parcelable, Serializable {
    private String name;
    private String localPath;
    private int duration;
    private long size;
    private boolean isChecked;
    private int checkedNum;
    private String thumbPath;
    private boolean isMuted;
    /**
     * Both trim bounds start at -1 in the no-arg constructor, a value distinct from any
     * non-negative time.
     */
    private int trimStartTime;
    private int trimEndTime;
    private int offset;
    private boolean is4K;

    /**
     * Sets the flag, counter, trim and offset defaults explicitly. name, localPath and thumbPath
     * stay null, and duration and size stay 0.
     */
    public VideoInfo() {
        isChecked = false;
        checkedNum = 0;
        isMuted = false;
        trimStartTime = -1;
        trimEndTime = -1;
        offset = 0;
        is4K = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any mismatch shifts every later
     * value. A byte other than 0 is read back as true.
     */
    protected VideoInfo(Parcel in) {
        name = in.readString();
        localPath = in.readString();
        duration = in.readInt();
        size = in.readLong();
        isChecked = in.readByte() != 0;
        checkedNum = in.readInt();
        thumbPath = in.readString();
        isMuted = in.readByte() != 0;
        trimStartTime = in.readInt();
        trimEndTime = in.readInt();
        offset = in.readInt();
        is4K = in.readByte() != 0;
    }

    public boolean is4K() {
        return is4K;
    }

    public void setIs4K(boolean is4K) {
        this.is4K = is4K;
    }

    public int getTrimStartTime() {
        return trimStartTime;
    }

    public void setTrimStartTime(int trimStartTime) {
        this.trimStartTime = trimStartTime;
    }

    public int getTrimEndTime() {
        return trimEndTime;
    }

    public void setTrimEndTime(int trimEndTime) {
        this.trimEndTime = trimEndTime;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getCheckedNum() {
        return checkedNum;
    }

    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    /**
     * Lets the platform rebuild a VideoInfo, or a typed array of them, from a Parcel by delegating
     * to the protected Parcel constructor.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel in) {
            return new VideoInfo(in);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored. The write order here must match the Parcel constructor field
     * for field: strings, then duration as an int, size as a long, and the booleans as one byte
     * each.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(localPath);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeInt(checkedNum);
        dest.writeString(thumbPath);
        dest.writeByte((byte) (isMuted ? 1 : 0));
        dest.writeInt(trimStartTime);
        dest.writeInt(trimEndTime);
        dest.writeInt(offset);
        dest.writeByte((byte) (is4K ? 1 : 0));
    }

    /**
     * Lists all twelve field values in declaration order.
     */
    @Override
    public String toString() {
        return "VideoInfo() called with: name = [" + name + "], localPath = [" + localPath + "], duration = [" + duration + "], size = [" + size + "], isChecked = [" + isChecked + "], checkedNum = [" + checkedNum + "], thumbPath = [" + thumbPath + "], isMuted = [" + isMuted + "], trimStartTime = [" + trimStartTime + "], trimEndTime = [" + trimEndTime + "], offset = [" + offset + "], is4K = [" + is4K + "]";
    }
}
