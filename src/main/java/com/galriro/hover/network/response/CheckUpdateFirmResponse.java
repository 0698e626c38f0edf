/*
 * Firmware update check reply that maps the firmware_version, checksum and download keys onto
 * fields named version, hash and url, plus a size, a force flag and a list of styled changelog
 * sections. The outer class is not Parcelable, but each ChangeLog is, so single sections can be
 * passed through Android parcels on their own.
 */
package com.galriro.hover.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckUpdateFirmResponse {

    /**
     * Because of these key mappings, getVersion, getHash and getUrl return the JSON values of
     * firmware_version, checksum and download.
     */
    @SerializedName("firmware_version")
    private String version;
    @SerializedName("checksum")
    private String hash;
    @SerializedName("size")
    private long size;
    @SerializedName("download")
    private String url;
    /**
     * A reply without "force" parses as false.
     */
    @SerializedName("force")
    private boolean force;
    @SerializedName("changelog")
    private List<ChangeLog> changelog;


    public CheckUpdateFirmResponse(String version, String hash, long size, String url, boolean force, List<ChangeLog> changelog) {
        this.version = version;
        this.hash = hash;
        this.size = size;
        this.url = url;
        this.force = force;
        this.changelog = changelog;

    }

    public List<ChangeLog> getChangelog() {
        return changelog;
    }

    public boolean getForce() {
        return force;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    /**
     * One changelog section: a style string plus its lines of content.
     */
    public static class ChangeLog implements Parcelable{

        @SerializedName("style")
        private String style;
        @SerializedName("content")
        private List<String> content;

        public ChangeLog(String style, List<String> content) {
            this.style = style;
            this.content = content;
        }

        /**
         * Reads style and then the string list, the order writeToParcel uses; a list written as
         * null comes back as null.
         */
        ChangeLog(Parcel in) {
            style = in.readString();
            content = in.createStringArrayList();
        }

        public List<String> getContent() {
            return content;
        }

        public String getStyle() {
            return style;
        }

        public static final Creator<ChangeLog> CREATOR = new Creator<ChangeLog>() {
            @Override
            public ChangeLog createFromParcel(Parcel in) {
                return new ChangeLog(in);
            }

            @Override
            public ChangeLog[] newArray(int size) {
                return new ChangeLog[size];
            }
        };

        public void setContent(List<String> content) {
            this.content = content;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(style);
            dest.writeStringList(content);
        }
    }
}
