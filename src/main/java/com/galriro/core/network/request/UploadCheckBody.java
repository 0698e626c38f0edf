/*
 * Request body describing a file before upload: its version, an md5 string, its size, and its name
 * sent under the JSON key "filename".
 */
package com.galriro.core.network.request;

import com.google.gson.annotations.SerializedName;

public class UploadCheckBody {
    private String version;

    private String md5;
    @SerializedName("filename")
    private String fileName;
    private long size;

    public UploadCheckBody(String version, String md5, String fileName, long size) {
        this.version = version;
        this.md5 = md5;
        this.fileName = fileName;
        this.size = size;
    }
}
