/*
 * Describes the requesting client: name, email, sn, hc and app version strings, and a
 * control_device field that the constructor always sets to "Android".
 */
package com.galriro.core.network.request;

import com.google.gson.annotations.SerializedName;

public class RequestInfo {

    private String name;
    private String email;
    private String sn;
    @SerializedName("hc_version")
    private String hcVersion;
    @SerializedName("app_version")
    private String appVersion;
    @SerializedName("control_device")
    private String controlDevice;

    public RequestInfo(String name, String email, String sn, String hcVersion, String appVersion) {
        this.name = name;
        this.email = email;
        this.sn = sn;
        this.hcVersion = hcVersion;
        this.appVersion = appVersion;
        this.controlDevice = "Android";
    }
}
