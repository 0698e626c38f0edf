/*
 * Request body to validate an uploaded file: version and fromVersion strings, a hash with its
 * hashType, the size, a url, and the file name sent as "filename".
 */
package com.galriro.hover.network.request;

import com.google.gson.annotations.SerializedName;

public class UploadValidateBody {
    private String version;
    private String fromVersion;

    private String hashType;
    private String hash;
    private long size;
    private String url;
    @SerializedName("filename")
    private String fileName;

    public UploadValidateBody(String version, String fromVersion, String hashType, String hash, long size, String url, String fileName) {
        this.version = version;
        this.fromVersion = fromVersion;
        this.hashType = hashType;
        this.hash = hash;
        this.size = size;
        this.url = url;
        this.fileName = fileName;
    }
}
