/*
 * Gson model for the code, msg and data fields that both UploadNet endpoints return, where data
 * carries cid and href. Gson fills the private fields through reflection, and callers only read
 * them through getters, so an instance does not change after parsing.
 */
package com.galriro.hover.videoeditor.share.upload;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UploadResponse2 implements Serializable{
    @SerializedName("code")
    private int code;
    @SerializedName("msg")
    private String msg;
    @SerializedName("data")
    private UploadData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public UploadData getData() {
        return data;
    }

    @Override
    public String toString() {
        // A nested data object prints through UploadData.toString, and a missing one prints as
        // null.
        return "UploadResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an outer UploadResponse2; its toString
     * prints cid only.
     */
    public class UploadData{
        @SerializedName("cid")
        private String cid;

        @SerializedName("href")
        private String href;

        public String getCid() {
            return cid;
        }

        public String getHref() {
            return href;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "cid='" + cid + '\'' +
                    '}';
        }
    }
}
