/*
 * Sets JPush tags from the device locale and app version and reports the outcome: updateTags
 * builds a set of country, language and version name, filters it with
 * JPushInterface.filterValidTags and submits it under operation key 1. JPush later calls
 * onTagOperatorResult, which sends the resulting tag list to analytics.
 */
package com.galriro.hover.push;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;

import java.util.HashSet;
import java.util.Set;

public class PushUtils extends JPushMessageReceiver {

    private static final String TAG = PushUtils.class.getSimpleName();

    public static void updateTags(Context context) {
        Set<String> set = buildTags(context);
        int tagsOperateKey = 1;
        JPushInterface.setTags(context, tagsOperateKey, set);
    }

    /**
     * 构建push的tag
     */
    public static Set<String> buildTags(Context context) {

        // A set, so equal strings collapse into one tag; for a French-in-France locale, country
        // "FR" and language "fr" differ in case and both stay.
        Set<String> set = new HashSet<>();

        //country and language
        String country = context.getResources().getConfiguration().locale.getCountry();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        set.add(country);
        set.add(language);

        //app version
        String mVersion = CommonUtils.getAppVersionName(context);
        set.add(mVersion);

        return filterTags(set);
    }

    /**
     * 过滤tag
     */
    public static Set<String> filterTags(Set<String> set) {

        return JPushInterface.filterValidTags(set);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        String tags = jPushMessage.getTags().toString();
        HoverAnalytics.getInstance(context).onPushNotificationSendTag(tags);
        super.onTagOperatorResult(context, jPushMessage);
    }
}
