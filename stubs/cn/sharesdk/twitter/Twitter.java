// Stand-in for ShareSDK's Twitter platform: shares through the app com.twitter.android when the phone has it.
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {
    public static final String NAME = "Twitter";

    public Twitter(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.twitter.android";
    }

    /** What a share to Twitter carries. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
