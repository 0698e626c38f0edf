package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One showcase item: an "image", a "video" or a bundled "default" picture, with its author.
 */
public class SocialHub implements Serializable {

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "download")
    private String download;

    @SerializedName(value = "thumbnail")
    private String thumbnail;

    /** Resource id of the bundled picture of a "default" item. */
    @SerializedName(value = "default_img")
    private String defaultImg;

    @SerializedName(value = "author")
    private String author;

    /** Length of a video in seconds. */
    @SerializedName(value = "duration")
    private int duration;

    public String getType() {
        return type;
    }

    public String getDownload() {
        return download;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDefaultImg() {
        return defaultImg;
    }

    public String getAuthor() {
        return author;
    }

    public int getDuration() {
        return duration;
    }
}
