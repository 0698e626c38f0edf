/*
 * Holds one album media record that is filled from Gson JSON keys, from Album table rows by
 * DbAlbumMediaDao, or from an Android Parcel, and can be copied field by field into another
 * instance. From its name and type it builds a download URL and on-device file, video and preview
 * paths. Sixteen fields map to database columns. thumbSize, url, thumbUrl, recommended, width and
 * height are carried only through JSON, parcels and copyTo. The parcel write order and read order
 * must stay identical, because each value is read back by position.
 */
package com.galriro.core.db.entity;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.galriro.core.tutorial.MediaPathUtils;

public class DbAlbumMedia implements Parcelable {
    /**
     * Database key. It is null until the row is inserted, and then DbAlbumMediaDao writes the new
     * row id here; hasKey treats null as "not yet stored".
     */
    private Long id;
    private int sceneId;
    private long sessionId;
    private int groupId;
    @SerializedName("name")
    private String name;
    @SerializedName("preName")
    private String preName;
    @SerializedName("filetype")
    private int type;
    private int status;
    @SerializedName("ctime")
    private long createTime;
    private long downloadTime;
    @SerializedName("duration")
    private long duration;
    @SerializedName("size")
    private int size;
    private String hardwareId;
    @SerializedName("media_id")
    private int mediaId;
    @SerializedName("meta")
    private String meta;
    /**
     * From here down only url, thumbUrl, recommended and resolution take JSON keys as well; none
     * of thumbSize, url, thumbUrl, recommended, width or height has a database column.
     */
    @SerializedName("thumb_size")
    private int thumbSize;
    @SerializedName("url")
    private String url;
    @SerializedName("thumb_url")
    private String thumbUrl;
    @SerializedName("recommended")
    private int recommended;
    /**
     * Set directly by setWidth and setHeight, or parsed out of resolution by setResolution.
     */
    private int width;
    private int height;
    @SerializedName("resolution")
    private String resolution;

    /**
     * DbAlbumMediaDao.readEntity calls this constructor. It assigns resolution directly instead of
     * calling setResolution, so width and height stay 0 for rows loaded from the database.
     */
    public DbAlbumMedia(Long id, int sceneId, long sessionId, int groupId, String name, String preName, int type, int status, long createTime, long downloadTime, long duration, int size, String hardwareId, int mediaId, String meta, String resolution) {
        this.id = id;
        this.sceneId = sceneId;
        this.sessionId = sessionId;
        this.groupId = groupId;
        this.name = name;
        this.preName = preName;
        this.type = type;
        this.status = status;
        this.createTime = createTime;
        this.downloadTime = downloadTime;
        this.duration = duration;
        this.size = size;
        this.hardwareId = hardwareId;
        this.mediaId = mediaId;
        this.meta = meta;
        this.resolution = resolution;
    }

    public DbAlbumMedia() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSceneId() {
        return this.sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never returns null: a null preName becomes "", so the DAO stores "" rather than NULL in
     * PRE_NAME.
     */
    public String getPreName() {
        return preName != null ? preName : "";
    }

    public void setPreName(String preName) {
        this.preName = preName;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getDownloadTime() {
        return this.downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    /**
     * Returns the duration field. The DAO binds this value to the DURATION column.
     */
    public long getDuration2() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getHardwareId() {
        return this.hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public int getMediaId() {
        return this.mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public String getMeta() {
        return this.meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getUrl() {
        // A null or empty url falls back to a URL built from the host and the name. For the name
        // "a.jpg" the result is Hosts.droneUrl() + "v1/resource/download/a.jpg". Otherwise the
        // stored url is returned unchanged.
        return TextUtils.isEmpty(url) ? Hosts.droneUrl() + "v1/resource/download/" + getName() : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getRecommended() {
        return recommended;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Also derives height and width from resolution. Null, empty, or any value that does not split
     * into exactly two parts leaves the current width and height unchanged.
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
        if (!TextUtils.isEmpty(resolution)) {
            String[] strings = resolution.split("x");
            if (strings.length == 2) {
                try {
                    // The first part becomes height and the second becomes width, so "1080x1920"
                    // gives height 1080 and width 1920. If only the second part fails to parse,
                    // height has already been updated.
                    height = Integer.parseInt(strings[0]);
                    width = Integer.parseInt(strings[1]);
                } catch (NumberFormatException e) {
                    Log.e("DbAlbumMedia", "setResolution: ", e);
                }
            }
        }
    }

    /**
     * Chooses the directory and file name by type. Type 1 uses the DCIM camera path, and types 2
     * and 3 use the thumbnail path, which is the only use of context.
     */
    public String getLocalPath(Context context) {
        String dstPath;
        if (getType() == 1) {
            String fileName = getName();
            dstPath = MediaPathUtils.getDcimCameraPath() + fileName;
        } else if (type == 2) {
            // Swaps the ".mp4" text for ".jpg", so "clip.mp4" becomes "clip.jpg". A name without
            // ".mp4" is kept as is.
            String fileName = getName().replace(".mp4", ".jpg");
            dstPath = MediaPathUtils.getThumbnailPath(context) + fileName;
        } else if (type == 3) {
            String fileName = name + ".jpg";
            dstPath = MediaPathUtils.getThumbnailPath(context) + fileName;
        } else {
            // Any type other than 1, 2 or 3 throws, so callers must only pass records with those
            // types.
            throw new RuntimeException("unhandled media type");
        }
        return dstPath;
    }

    public String getVideoPath() {
        // Type 3 appends ".mp4" to the bare name. Every other type uses the name as given.
        if (type == 3) {
            return MediaPathUtils.getDcimCameraPath() + name + ".mp4";
        } else {
            return MediaPathUtils.getDcimCameraPath() + getName();
        }
    }

    public String getPreviewPath() {
        if (type == 3) {
            return MediaPathUtils.getDcimCameraPath() + name + ".pre";
        } else {
            String videoPath = MediaPathUtils.getDcimCameraPath() + getName();
            // Drops the last four characters, which assumes a four-character extension: "clip.mp4"
            // becomes "clip.pre".
            return videoPath.substring(0, videoPath.length() - 4) + ".pre";
        }
    }

    /**
     * Overwrites every field of target, including those without a column. DbAlbumMediaDao uses
     * this method to refresh an existing entity from a cursor row.
     */
    public void copyTo(DbAlbumMedia target) {
        target.id = this.id;
        target.sceneId = this.sceneId;
        target.sessionId = this.sessionId;
        target.groupId = this.groupId;
        target.name = this.name;
        target.preName = this.preName;
        target.type = this.type;
        target.status = this.status;
        target.createTime = this.createTime;
        target.downloadTime = this.downloadTime;
        target.duration = this.duration;
        target.size = this.size;
        target.hardwareId = this.hardwareId;
        target.mediaId = this.mediaId;
        target.meta = this.meta;
        target.thumbSize = this.thumbSize;
        target.url = this.url;
        target.thumbUrl = this.thumbUrl;
        target.recommended = this.recommended;
        target.width = this.width;
        target.height = this.height;
        target.resolution = this.resolution;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id distinct from 0. The field order here must match the Parcel
        // constructor exactly.
        dest.writeValue(this.id);
        dest.writeInt(this.sceneId);
        dest.writeLong(this.sessionId);
        dest.writeInt(this.groupId);
        dest.writeString(this.name);
        dest.writeString(this.preName);
        dest.writeInt(this.type);
        dest.writeInt(this.status);
        dest.writeLong(this.createTime);
        dest.writeLong(this.downloadTime);
        dest.writeLong(this.duration);
        dest.writeInt(this.size);
        dest.writeString(this.hardwareId);
        dest.writeInt(this.mediaId);
        dest.writeString(this.meta);
        dest.writeInt(this.thumbSize);
        dest.writeString(this.url);
        dest.writeString(this.thumbUrl);
        dest.writeInt(this.recommended);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.resolution);
    }

    protected DbAlbumMedia(Parcel in) {
        // Reads the values in the same order writeToParcel wrote them; any reordering shifts every
        // later field.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.sceneId = in.readInt();
        this.sessionId = in.readLong();
        this.groupId = in.readInt();
        this.name = in.readString();
        this.preName = in.readString();
        this.type = in.readInt();
        this.status = in.readInt();
        this.createTime = in.readLong();
        this.downloadTime = in.readLong();
        this.duration = in.readLong();
        this.size = in.readInt();
        this.hardwareId = in.readString();
        this.mediaId = in.readInt();
        this.meta = in.readString();
        this.thumbSize = in.readInt();
        this.url = in.readString();
        this.thumbUrl = in.readString();
        this.recommended = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.resolution = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so Android can rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<DbAlbumMedia> CREATOR = new Creator<DbAlbumMedia>() {
        @Override
        public DbAlbumMedia createFromParcel(Parcel source) {
            return new DbAlbumMedia(source);
        }

        @Override
        public DbAlbumMedia[] newArray(int size) {
            return new DbAlbumMedia[size];
        }
    };
}
