/*
 * Holds an app update check result that Gson fills from the JSON keys version, changelog, hash,
 * size and download. There are only getters, so the values come from deserialization, and size
 * stays 0 when its key is missing.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateAppResponse {

    @SerializedName(value = "version")
    private String version;

    @SerializedName(value = "changelog")
    private String changelog;

    @SerializedName(value = "hash")
    private String hash;

    @SerializedName(value = "size")
    private long size;

    @SerializedName(value = "download")
    private String download;

    public String getVersion() {
        return version;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getDownload() {
        return download;
    }

}
