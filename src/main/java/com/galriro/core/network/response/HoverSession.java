/*
 * Parsed session record holding a scene id, a session id, start and end times and a list of
 * Groups, each group with its own id, times, meta string and DbAlbumMedia list. Gson fills both
 * classes from snake_case keys. Both implement Parcelable, so a whole session, including its
 * groups and media, can pass between Android components. Each writeToParcel pairs with a Parcel
 * constructor, which must read fields in exactly the order they were written.
 */
package com.galriro.core.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.galriro.core.db.entity.DbAlbumMedia;

import java.util.List;

/**
 * Description: 关联 Hover Session
 *
 */

public class HoverSession implements Parcelable {


    /**
     * The annotations pin the JSON keys, so renaming these Java fields does not change the wire
     * format.
     */
    @SerializedName("scene_id")
    private int scene_id;
    @SerializedName("session_id")
    private long session_id;
    @SerializedName("start_time")
    private long start_time;
    @SerializedName("end_time")
    private long end_time;
    @SerializedName("groups")
    private List<Groups> groups;

    /**
     * No-arg constructor that Gson can use to create the object before setting fields from JSON;
     * the setters also allow building one by hand.
     */
    public HoverSession() {
    }

    /**
     * Reads an int, three longs, then the group list, matching writeToParcel; swapping two reads,
     * e.g. start_time and end_time, silently exchanges the values rather than failing.
     */
    protected HoverSession(Parcel in) {
        scene_id = in.readInt();
        session_id = in.readLong();
        start_time = in.readLong();
        end_time = in.readLong();
        // A null groups list is written as -1 by writeTypedList and comes back null here, not as
        // an empty list.
        groups = in.createTypedArrayList(Groups.CREATOR);
    }

    public long getEnd_time() {
        return end_time;
    }

    public List<Groups> getGroups() {
        return groups;
    }

    public int getScene_id() {
        return scene_id;
    }

    public long getSession_id() {
        return session_id;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public void setGroups(List<Groups> groups) {
        this.groups = groups;
    }

    public void setScene_id(int scene_id) {
        this.scene_id = scene_id;
    }

    public void setSession_id(long session_id) {
        this.session_id = session_id;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    /**
     * Android uses this to rebuild sessions from a parcel, including when sessions sit inside a
     * parcelled typed list.
     */
    public static final Creator<HoverSession> CREATOR = new Creator<HoverSession>() {
        @Override
        public HoverSession createFromParcel(Parcel in) {
            return new HoverSession(in);
        }

        @Override
        public HoverSession[] newArray(int size) {
            return new HoverSession[size];
        }
    };

    /**
     * 0 means the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One group within a session; its parcel layout is nested inside the session's typed list,
     * after the session's scalar fields.
     */
    public static class Groups implements Parcelable {
        @SerializedName("group_id")
        private int group_id;
        @SerializedName("start_time")
        private long start_time;
        @SerializedName("end_time")
        private long end_time;
        @SerializedName("meta")
        private String meta;
        @SerializedName("media")
        private List<DbAlbumMedia> media;

        /**
         * Empty constructor for Gson and for building a group by hand.
         */
        public Groups() {

        }

        /**
         * Read order int, long, long, string, list must match Groups.writeToParcel below.
         */
        protected Groups(Parcel in) {
            group_id = in.readInt();
            start_time = in.readLong();
            end_time = in.readLong();
            meta = in.readString();
            // Depends on DbAlbumMedia being Parcelable with a CREATOR; its own read/write order
            // governs the nested entries.
            media = in.createTypedArrayList(DbAlbumMedia.CREATOR);
        }

        public long getEnd_time() {
            return end_time;
        }

        public int getGroup_id() {
            return group_id;
        }

        public List<DbAlbumMedia> getMedia() {
            return media;
        }

        public String getMeta() {
            return meta;
        }

        public long getStart_time() {
            return start_time;
        }

        public void setEnd_time(long end_time) {
            this.end_time = end_time;
        }

        public void setGroup_id(int group_id) {
            this.group_id = group_id;
        }

        public void setMedia(List<DbAlbumMedia> media) {
            this.media = media;
        }

        public void setMeta(String meta) {
            this.meta = meta;
        }

        public void setStart_time(long start_time) {
            this.start_time = start_time;
        }

        public static final Creator<Groups> CREATOR = new Creator<Groups>() {
            @Override
            public Groups createFromParcel(Parcel in) {
                return new Groups(in);
            }

            @Override
            public Groups[] newArray(int size) {
                return new Groups[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes media last, so the nested DbAlbumMedia entries follow the group's scalar fields
         * in the parcel.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(group_id);
            parcel.writeLong(start_time);
            parcel.writeLong(end_time);
            parcel.writeString(meta);
            parcel.writeTypedList(media);
        }
    }

    /**
     * Writes groups last through writeTypedList, and each Groups then writes its own fields in
     * turn.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(scene_id);
        parcel.writeLong(session_id);
        parcel.writeLong(start_time);
        parcel.writeLong(end_time);
        parcel.writeTypedList(groups);
    }
}
