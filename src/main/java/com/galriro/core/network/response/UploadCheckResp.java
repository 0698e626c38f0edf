/*
 * Reply to checkUpload holding a state code, an upload id and a range, filled by Gson.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class UploadCheckResp {

    /**
     * Gson uses this no-argument constructor when it creates instances.
     */
    public UploadCheckResp() { }

    @SerializedName(value = "state")
    private int state;

    /**
     * The JSON key is lowercase uploadid, while the getter is getUploadId.
     */
    @SerializedName(value = "uploadid")
    private String uploadid;

    @SerializedName(value = "range")
    private String range;

    public int getState() {
        return state;
    }

    public String getUploadId() {
        return uploadid;
    }

    public String getRange() {
        return range;
    }
}
