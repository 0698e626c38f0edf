/*
 * Gson target for a push notification's extras JSON, mapping the keys "action" and "detail";
 * PushMsgReceiver routes on the action and, for "url", opens the detail as the page address.
 */
package com.galriro.hover.push;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushParams implements Serializable {

    @SerializedName("action")
    private String action;

    @SerializedName("detail")
    private String detail;

    public String getAction() {
        return action;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "PushParams{" +
            "action='" + action + '\'' +
            ", detail='" + detail + '\'' +
            '}';
    }
}
