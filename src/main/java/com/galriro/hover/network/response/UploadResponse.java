/*
 * Upload reply carrying a location string and an int result, both filled from JSON and read only
 * through getters.
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class UploadResponse {

    @SerializedName("location")
    private String location;
    @SerializedName("result")
    private int result;



    public String getLocation() {
        return location;
    }

    public int getResult() {
        return result;
    }
}
