/*
 * Holds one album media record that arrives in three ways: Gson fills it from JSON keys named by
 * @SerializedName, AlbumMediaDao rebuilds it from the 14 stored columns through the long
 * constructor, and Parcelable copies it between components. The Parcel constructor and
 * writeToParcel must keep one field order, so a new field has to be added to both at the same
 * position. getFilePath and getPlayPath turn the type and name into local paths under the
 * StoragePaths directories.
 */
package com.galriro.hover.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.galriro.hover.storage.StoragePaths;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "ClassNamingConvention", "RedundantSuppression"})
public class AlbumMedia implements Parcelable {
    // Boxed so it can be null; the DAO leaves a null id unbound on insert and writes the new row
    // id back into this field afterwards.
    public Long id;
    public int sceneId;
    public long sessionId;
    public int groupId;
    @SerializedName("name")
    public String name;
    @SerializedName("filetype")
    public int type;
    public int status;
    @SerializedName("ctime")
    public long createTime;
    public long downloadTime;
    @SerializedName("duration")
    public long duration;
    @SerializedName("size")
    public int size;
    public String hardwareId;
    @SerializedName("media_id")
    public int mediaId;
    @SerializedName("meta")
    public String meta;
    // thumbSize and recommended are filled from JSON and carried through the parcel, but the long
    // constructor does not set them and the DAO does not store them.
    @SerializedName("thumb_size")
    private int thumbSize;
    @SerializedName("url")
    public String url;
    @SerializedName("thumb_url")
    public String thumbUrl;
    @SerializedName("recommended")
    private int recommended;
    public int reserved1;
    public int reserved2;
    @SerializedName("resolution")
    public String resolution;

    public AlbumMedia() {
    }

    // Used by AlbumMediaDao.b(Cursor) with exactly the stored columns. url, thumbUrl, thumbSize,
    // recommended, reserved1, reserved2 and resolution keep their defaults of null or 0.
    public AlbumMedia(Long id, int sceneId, long sessionId, int groupId, String name, int type,
                      int status, long createTime, long downloadTime, long duration, int size,
                      String hardwareId, int mediaId, String meta) {
        this.id = id;
        this.sceneId = sceneId;
        this.sessionId = sessionId;
        this.groupId = groupId;
        this.name = name;
        this.type = type;
        this.status = status;
        this.createTime = createTime;
        this.downloadTime = downloadTime;
        this.duration = duration;
        this.size = size;
        this.hardwareId = hardwareId;
        this.mediaId = mediaId;
        this.meta = meta;
    }

    // Reads fields in the same order writeToParcel writes them; a mismatch would shift every later
    // value. id uses readValue so a null written by writeValue comes back as null.
    protected AlbumMedia(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        sceneId = in.readInt();
        sessionId = in.readLong();
        groupId = in.readInt();
        name = in.readString();
        type = in.readInt();
        status = in.readInt();
        createTime = in.readLong();
        downloadTime = in.readLong();
        duration = in.readLong();
        size = in.readInt();
        hardwareId = in.readString();
        mediaId = in.readInt();
        meta = in.readString();
        thumbSize = in.readInt();
        url = in.readString();
        thumbUrl = in.readString();
        recommended = in.readInt();
        reserved1 = in.readInt();
        reserved2 = in.readInt();
        resolution = in.readString();
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    // Type 1 gives mediaDir + name. Type 2 gives thumbnailDir + name with ".mp4" swapped for
    // ".jpg", so "clip.mp4" becomes thumbnailDir + "clip.jpg". Type 3 gives thumbnailDir + name +
    // ".jpg". Any other type throws RuntimeException.
    public final String getFilePath() {
        String path;
        if (type == 1) {
            String filename = getName();
            path = StoragePaths.getInstance().getMediaDir() + filename;
        } else if (type == 2) {
            // replace swaps every occurrence of ".mp4" in the name, not only the ending.
            String filename = getName().replace(".mp4", ".jpg");
            path = StoragePaths.getInstance().thumbnailDir + filename;
        } else if (type == 3) {
            String filename = name + ".jpg";
            path = StoragePaths.getInstance().thumbnailDir + filename;
        } else {
            throw new RuntimeException("unhandled media type");
        }
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used instead of writeLong so a null id survives the round trip.
        dest.writeValue(id);
        dest.writeInt(sceneId);
        dest.writeLong(sessionId);
        dest.writeInt(groupId);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeLong(createTime);
        dest.writeLong(downloadTime);
        dest.writeLong(duration);
        dest.writeInt(size);
        dest.writeString(hardwareId);
        dest.writeInt(mediaId);
        dest.writeString(meta);
        dest.writeInt(thumbSize);
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeInt(recommended);
        dest.writeInt(reserved1);
        dest.writeInt(reserved2);
        dest.writeString(resolution);
    }

    // Type 3 gets ".mp4" appended, so "abc" becomes mediaDir + "abc.mp4". Every other type uses
    // the name as it is, and unlike getFilePath no type throws here.
    public String getPlayPath() {
        if (type == 3) {
            return StoragePaths.getInstance().getMediaDir() + name + ".mp4";
        } else {
            return StoragePaths.getInstance().getMediaDir() + getName();
        }
    }

    // True for exactly the two types that getFilePath sends to the thumbnail directory.
    public final boolean isPreviewable() {
        return type == 2 || type == 3;
    }

    @Override
    public String toString() {
        // reserved1, reserved2 and resolution are not included in this text.
        return "AlbumMedia() called with:"
                + " id = [" + id + ']'
                + ", scene_id = [" + sceneId + ']'
                + ", session_id = [" + sessionId + ']'
                + ", group_id = [" + groupId + ']'
                + ", name = [" + name + ']'
                + ", type = [" + type + ']'
                + ", status = [" + status + ']'
                + ", create_time = [" + createTime + ']'
                + ", download_time = [" + downloadTime + ']'
                + ", duration = [" + duration + ']'
                + ", size = [" + size + ']'
                + ", hardware_id = [" + hardwareId + ']'
                + ", media_id = [" + mediaId + ']'
                + ", meta = [" + meta + ']'
                + ", thumb_size = [" + thumbSize + ']'
                + ", url = [" + url + ']'
                + ", thumb_url = [" + thumbUrl + ']'
                + ", recommended = [" + recommended + ']';
    }

    // Parcelable needs this static CREATOR; createFromParcel hands the parcel to the protected
    // constructor.
    public static final Parcelable.Creator<AlbumMedia> CREATOR = new Parcelable.Creator<AlbumMedia>() {
        @Override
        public AlbumMedia createFromParcel(Parcel in) {
            return new AlbumMedia(in);
        }

        @Override
        public AlbumMedia[] newArray(int size) {
            return new AlbumMedia[size];
        }
    };
}
