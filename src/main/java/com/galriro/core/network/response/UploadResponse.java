/*
 * Reply to the upload calls: an integer result code and a location string, parsed by Gson; result
 * stays 0 if its key is missing.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {

    @SerializedName(value = "result")
    private int result;

    @SerializedName(value = "location")
    private String location;

    public int getResult() {
        return result;
    }

    public String getLocation() {
        return location;
    }
}
