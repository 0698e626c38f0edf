/*
 * Wraps one version string as a request body, set only at construction.
 */
package com.galriro.core.network.request;

public class CheckUpdateRequest {


    private String version;


    public CheckUpdateRequest(String version) {
        this.version = version;
    }
}
