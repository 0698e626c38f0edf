/*
 * Parsed reply to an app update check: changelog text, hash, size, download string and version,
 * filled by Gson through the annotated fields and read only through getters.
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateAppResponse {

    @SerializedName("changelog")
    private String changelog;
    @SerializedName("hash")
    private String hash;
    /**
     * A reply without "size" leaves this at 0 rather than null.
     */
    @SerializedName("size")
    private long size;
    @SerializedName("download")
    private String download;
    @SerializedName("version")
    private String version;


    public String getChangelog() {
        return changelog;
    }

    public String getDownload() {
        return download;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }
}
