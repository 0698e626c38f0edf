// Stand-in for ShareSDK's entry point: gives the platforms, each reached through its app on the phone.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    private static Context context;

    public static void initSDK(Context context) {
        ShareSDK.context = context.getApplicationContext();
    }

    /** Nothing to release: the stand-in holds no connection to a share service. */
    public static void stopSDK() {
    }

    /** The platform of that name, or null when there is none. */
    public static Platform getPlatform(String name) {
        for (Platform platform : new Platform[]{new Wechat(context), new WechatMoments(context), new SinaWeibo(context),
                new Facebook(context), new Twitter(context), new Instagram(context)}) {
            if (platform.getName().equals(name)) {
                return platform;
            }
        }
        return null;
    }
}
