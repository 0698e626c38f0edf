/*
 * Holds one clip's start and end times, which the editor fills in milliseconds, and can be passed
 * through an Android Parcel.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoCustomClip implements Parcelable {
    private long startTime;
    private long endTime;

    public VideoCustomClip(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes start then end, and the Parcel constructor reads them back in this same order, so the
     * two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
    }

    protected VideoCustomClip(Parcel in) {
        this.startTime = in.readLong();
        this.endTime = in.readLong();
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor and
     * to make typed arrays.
     */
    public static final Parcelable.Creator<VideoCustomClip> CREATOR = new Parcelable.Creator<VideoCustomClip>() {
        @Override
        public VideoCustomClip createFromParcel(Parcel source) {
            return new VideoCustomClip(source);
        }

        @Override
        public VideoCustomClip[] newArray(int size) {
            return new VideoCustomClip[size];
        }
    };

    @Override
    public String toString() {
        return "VideoCustomClip{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
