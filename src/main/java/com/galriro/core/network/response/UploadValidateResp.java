/*
 * Holds one int named valid with a getter; it stays 0 unless reflection sets it.
 */
package com.galriro.core.network.response;

public class UploadValidateResp {
    private int valid;

    public int getValid() {
        return valid;
    }
}
