/*
 * Models a firmware update check reply. Gson maps the keys firmware_version, checksum and download
 * onto fields named version, hash and url, and maps changelog onto a list of ChangeLog entries.
 * Each ChangeLog pairs a style string with lines of content and can pass through an Android
 * Parcel, while the outer response is not Parcelable. The public constructors let code build
 * either type without JSON.
 */
package com.galriro.core.network.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckUpdateFirmResponse {

    @SerializedName(value = "firmware_version")
    private String version;

    @SerializedName(value = "checksum")
    private String hash;

    @SerializedName(value = "size")
    private long size;

    @SerializedName(value = "download")
    private String url;

    /**
     * Primitive, so a missing force key deserializes as false.
     */
    @SerializedName(value = "force")
    private boolean force;

    @SerializedName(value = "changelog")
    private List<ChangeLog> changelog;

    public CheckUpdateFirmResponse(String version, String hash, long size, String url, boolean force, List<ChangeLog> changelogs) {
        this.version = version;
        this.hash = hash;
        this.size = size;
        this.url = url;
        this.force = force;
        this.changelog = changelogs;
    }

    public String getVersion() {
        return version;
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

    public boolean getForce() {
        return force;
    }

    public List<ChangeLog> getChangelog() {
        return changelog;
    }

    public static class ChangeLog implements Parcelable {
        @SerializedName(value = "style")
        private String style;

        @SerializedName(value = "content")
        private List<String> content;

        public ChangeLog(String style, List<String> content) {
            this.style = style;
            this.content = content;
        }

        /**
         * Reads style first and then the string list, the same order writeToParcel uses; changing
         * one order without the other misreads the parcel.
         */
        ChangeLog(Parcel in) {
            style = in.readString();
            content = in.createStringArrayList();
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public List<String> getContent() {
            return content;
        }

        public void setContent(List<String> content) {
            this.content = content;
        }

        @Override
        public int describeContents() {
            // Returns 0 because only strings are written and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(style);
            parcel.writeStringList(content);
        }

        /**
         * Android looks up this static CREATOR to rebuild a ChangeLog from a Parcel; newArray only
         * allocates an array of nulls of the given size.
         */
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
    }
}
