/*
 * Bundles a source media, two frame lists and a theme index so that they can be sent through an
 * Android Parcel.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.os.Parcel;
import android.os.Parcelable;

import com.galriro.hover.domain.Media;

import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.VideoFrameSource;

/**
 * 视频编辑相关信息，可序列化为Parcel。
 */
public class VideoEditInfo implements Parcelable {

    /**
     * 源视频
     */
    private Media media;

    private List<VideoFrameSource> sourceFrames;

    private List<VideoFrameSource> editedFrames;

    private int themeIndex;


    public VideoEditInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (media, source frames, edited frames, theme index) must match the
        // reading constructor exactly, or values land in the wrong fields.
        dest.writeParcelable(this.media, flags);
        dest.writeList(this.sourceFrames);
        dest.writeList(this.editedFrames);
        dest.writeInt(this.themeIndex);
    }

    protected VideoEditInfo(Parcel in) {
        this.media = in.readParcelable(Media.class.getClassLoader());
        // Both lists are created fresh before readList fills them, so a null list written by
        // writeList comes back as an empty list, not null.
        this.sourceFrames = new ArrayList<VideoFrameSource>();
        // VideoFrameSource's class loader is passed so that the objects in the list can be
        // rebuilt.
        in.readList(this.sourceFrames, VideoFrameSource.class.getClassLoader());
        this.editedFrames = new ArrayList<VideoFrameSource>();
        in.readList(this.editedFrames, VideoFrameSource.class.getClassLoader());
        this.themeIndex = in.readInt();
    }

    public static final Parcelable.Creator<VideoEditInfo> CREATOR = new Parcelable.Creator<VideoEditInfo>() {
        @Override
        public VideoEditInfo createFromParcel(Parcel source) {
            return new VideoEditInfo(source);
        }

        @Override
        public VideoEditInfo[] newArray(int size) {
            return new VideoEditInfo[size];
        }
    };
}
