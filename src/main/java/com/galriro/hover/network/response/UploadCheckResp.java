/*
 * Upload check reply with a range string, an int state and an upload id; the id is read from the
 * JSON key "uploadid" and returned by getUploadId.
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class UploadCheckResp {


    @SerializedName("range")
    private String range;
    @SerializedName("state")
    private int state;
    @SerializedName("uploadid")
    private String uploadid;


    public String getRange() {
        return range;
    }

    public int getState() {
        return state;
    }

    public String getUploadId() {
        return uploadid;
    }
}
