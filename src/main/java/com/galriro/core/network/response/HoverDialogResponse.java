/*
 * Describes a dialog supplied by the server: an id, whether a checkbox is shown, a title, an image
 * reference, a message and a nested HoverDialogAction. The class implements Serializable, so
 * serializing an instance also serializes action, which must then be serializable at run time or
 * writing fails. Gson fills it from JSON, or the constructor builds one directly.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HoverDialogResponse implements Serializable {

    @SerializedName(value = "id")
    private String id;

    /**
     * A missing checkBox key leaves this false.
     */
    @SerializedName(value = "checkBox")
    private boolean checkBox;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "image")
    private String image;

    @SerializedName(value = "message")
    private String message;

    @SerializedName(value = "action")
    private HoverDialogAction action;

    public HoverDialogResponse(String id, boolean checkBox, String title, String image, String message, HoverDialogAction action) {
        this.id = id;
        this.checkBox = checkBox;
        this.title = title;
        this.image = image;
        this.message = message;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public boolean isCheckBox() {
        return checkBox;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public HoverDialogAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        // Quotes the string fields and prints action through its own toString; null values appear
        // as null.
        return "HoverDialogResponse{" +
                "id='" + id + '\'' +
                ", checkBox=" + checkBox +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", message='" + message + '\'' +
                ", action=" + action +
                '}';
    }
}
