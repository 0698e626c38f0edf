/*
 * Reply holding only a status string, returned by calls such as formatHover.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class NoneResponseBody {
    @SerializedName(value = "status")
    private String status;

    public String getStatus() {
        return status;
    }
}
