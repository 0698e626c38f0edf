/*
 * Holds the int valid from a validation reply; a missing key leaves 0.
 */
package com.galriro.hover.network.response;

public class UploadValidateResp {

    private int valid;


    public int getValid() {
        return valid;
    }
}
