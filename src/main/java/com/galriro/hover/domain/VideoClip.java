/*
 * Describes one clip of an album video as a VideoSegment that also knows its download url and
 * local file. The first constructor builds a new clip from an AlbumVideoMeta and times in
 * milliseconds. The second one rebuilds a clip from a stored segment and detaches that segment
 * from the DAO. Both derive the url from the parent's url and the clip times, and the copy and
 * parcel constructors set every field directly.
 */
package com.galriro.hover.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;

public class VideoClip extends VideoSegment implements Parcelable {

    private String url;
    /**
     * Computed once when the class loads.
     */
    public static final String CLIP_DIR = MediaPathUtils.getDcimCameraPath() + "clips/";

    public VideoClip(AlbumVideoMeta albumVideoMeta, Long start, Long end, Integer quality) {
        // By the argument order the second constructor's super call shows, the parent id lands in
        // startOffset, start in endOffset, end in duration, quality in index, and 0 in quality.
        // getLength and the second constructor rely on endOffset and duration holding the start
        // and end. The path is cover_start_end.
        super(null, albumVideoMeta.getId(), start, end, quality, albumVideoMeta.getCover() +"_"+ start + "_" + end, 0, false, false);
        url = buildUrl(albumVideoMeta, start, end);
    }

    protected VideoClip(VideoClip clip) {
        this.url = clip.url;
        this.id = clip.id;
        this.startOffset = clip.startOffset;
        this.endOffset = clip.endOffset;
        this.duration = clip.duration;
        this.index = clip.index;
        this.path = clip.path;
        this.quality = clip.quality;
        this.downloaded = clip.downloaded;
        this.cached = clip.cached;
    }

    public VideoClip(AlbumVideoMeta albumVideoMeta, VideoSegment segment) {
        super(segment.getId(), segment.getStartOffset(), segment.getEndOffset(), segment.getDuration(), segment.getIndex(), segment.getPath(),
                segment.getQuality(), segment.isDownloaded(), segment.isCached());
        // Detaches the source segment from the clip DAO's session after its values have been
        // copied.
        BaseApplication.getAppComponent().getVideoClipDao().detach(segment);
        // endOffset and duration hold the clip's start and end here.
        url = buildUrl(albumVideoMeta, endOffset, duration);
    }

    @NonNull
    public String buildUrl(AlbumVideoMeta albumVideoMeta, Long start, Long end) {
        // start 12000 and end 18000 give time_start=12.0 and time_duration=6.1, since 100 ms is
        // added to the span.
        return albumVideoMeta.getUrl() + "?time_start=" + toSeconds(start) + "&time_duration=" + toSeconds(end - start + 100);
    }

    public boolean isFileReady(){
        // The clip counts as ready only when it is downloaded, not cached, and the file exists.
        return isDownloaded() && !isCached() && FileUtils.isExistingFile(getFilePath());
    }

    public String getFilePath() {
        return FileUtils.getClipPath(path);
    }

    public long getLength() {
        // The end minus the start, for example 18000 - 12000 = 6000 ms; setLength keeps the start
        // and moves the end.
        return duration - endOffset;
    }

    public void setLength(long length) {
        duration = endOffset + length;
    }

    private float toSeconds(long mills) {
        return mills / 1000f;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields are not written; this exact field order must match the parcel
        // constructor below.
        dest.writeString(this.url);
        dest.writeValue(this.id);
        dest.writeValue(this.startOffset);
        dest.writeValue(this.endOffset);
        dest.writeValue(this.duration);
        dest.writeValue(this.index);
        dest.writeString(this.path);
        dest.writeValue(this.quality);
        dest.writeValue(this.downloaded);
        dest.writeValue(this.cached);
    }

    protected VideoClip(Parcel in) {
        // Reads the fields in the order writeToParcel writes them.
        this.url = in.readString();
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.startOffset = (Long) in.readValue(Long.class.getClassLoader());
        this.endOffset = (Long) in.readValue(Long.class.getClassLoader());
        this.duration = (Long) in.readValue(Long.class.getClassLoader());
        this.index = (Integer) in.readValue(Integer.class.getClassLoader());
        this.path = in.readString();
        this.quality = (Integer) in.readValue(Integer.class.getClassLoader());
        this.downloaded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cached = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<VideoClip> CREATOR = new Parcelable.Creator<VideoClip>() {
        @Override
        public VideoClip createFromParcel(Parcel source) {
            return new VideoClip(source);
        }

        @Override
        public VideoClip[] newArray(int size) {
            return new VideoClip[size];
        }
    };
}
