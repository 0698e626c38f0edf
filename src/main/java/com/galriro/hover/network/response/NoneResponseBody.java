/*
 * Reply whose only parsed field is the string under the key "status".
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class NoneResponseBody {
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }

}
