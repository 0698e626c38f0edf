package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The detail button of a home dialog: its text and the page it opens.
 */
public class HoverDialogAction implements Serializable {

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "url")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
