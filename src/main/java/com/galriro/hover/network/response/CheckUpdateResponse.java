/*
 * Update check reply holding a target version, a fromVersion, a hash, a size, and host and url
 * strings; Gson sets every field, and the class exposes only getters.
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse {

    @SerializedName("fromVersion")
    private String fromVersion;
    @SerializedName("hash")
    private String hash;
    @SerializedName("host")
    private String host;
    /**
     * A reply without "size" leaves this at 0.
     */
    @SerializedName("size")
    private long size;
    @SerializedName("url")
    private String url;
    @SerializedName("version")
    private String version;

    public String getFromVersion() {
        return fromVersion;
    }

    public String getHash() {
        return hash;
    }

    public String getHost() {
        return host;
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
}
