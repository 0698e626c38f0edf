/*
 * Read-only holder for version, hash, range and size; with no constructor or setters, these stay
 * null and 0 unless reflection sets them.
 */
package com.galriro.core.network.response;

public class UploadBrief {
    private String version, hash, range;
    private long size;

    public String getVersion() {
        return version;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public String getRange() {
        return range;
    }
}
