// Stand-in for the Meiqia SDK's OnInitCallback: told whether the customer chat service could be set up.
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
