/*
 * Carries an update check reply read from JSON: the target version, the fromVersion it starts
 * from, a hash, a size, a download url and a host. Gson sets the fields, and getters are the only
 * access.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class CheckUpdateResponse {

    @SerializedName(value = "version")
    private String version;

    @SerializedName(value = "fromVersion")
    private String fromVersion;

    @SerializedName(value = "hash")
    private String hash;

    /**
     * Stays 0 if size is absent.
     */
    @SerializedName(value = "size")
    private long size;

    @SerializedName(value = "url")
    private String url;

    @SerializedName(value = "host")
    private String host;

    public String getVersion() {
        return version;
    }

    public String getFromVersion() {
        return fromVersion;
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

    public String getHost() {
        return host;
    }


}
