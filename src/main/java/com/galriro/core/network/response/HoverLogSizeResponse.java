package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

/**
 * Total size in bytes of the logs the drone holds.
 */
public class HoverLogSizeResponse {
    @SerializedName(value = "size")
    private long size;

    public long getSize() {
        return size;
    }
}
