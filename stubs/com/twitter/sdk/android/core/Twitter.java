// Stand-in for Twitter Kit's Twitter: no Twitter service is reached from here, so setting the kit up has nothing to do.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    public static void initialize(Context context) {
    }
}
