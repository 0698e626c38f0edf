// Stand-in for ShareSDK's WXAppExtendObject: a WeChat media object with information for the app.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
