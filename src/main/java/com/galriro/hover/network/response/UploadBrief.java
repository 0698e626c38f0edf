/*
 * Read-only upload summary with range, version and hash strings and a long size, exposed only
 * through getters.
 */
package com.galriro.hover.network.response;

public class UploadBrief {


    private String range;
    private String version;
    private long size;
    private String hash;

    public String getHash() {
        return hash;
    }

    public String getRange() {
        return range;
    }

    public long getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }
}
