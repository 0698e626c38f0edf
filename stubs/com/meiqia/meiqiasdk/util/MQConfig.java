// Stand-in for the Meiqia SDK's MQConfig: there is no customer chat service here, so setting it up always fails.
package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;

public class MQConfig {
    public static void init(Context context, String appKey, OnInitCallback onInitCallback) {
        if (onInitCallback != null) {
            onInitCallback.onFailure(-1, "no customer chat service");
        }
    }
}
