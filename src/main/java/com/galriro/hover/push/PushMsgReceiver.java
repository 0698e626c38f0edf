/*
 * Handles JPush notification broadcasts in two steps: when a notification arrives, its extras JSON
 * is saved to preferences; when one is opened, the saved JSON is parsed into PushParams and its
 * action picks the screen to launch. Opening uses whichever extras were saved last and clears them
 * after launching, so a second open with no new arrival launches nothing.
 */
package com.galriro.hover.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.galriro.core.util.Preferences;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.WebViewActivity;
import com.galriro.hover.newui.home.HomeActivity;

public class PushMsgReceiver extends BroadcastReceiver {

    private static final String TAG = PushMsgReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle pushBundle = intent.getExtras();
        String action = intent.getAction();
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {

            //保存额外参数
            if (pushBundle != null) {
                String extras = pushBundle.getString(JPushInterface.EXTRA_EXTRA);

                if (extras != null)
                    Preferences.setString(context, "push_sp_extras", extras);
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {

            //获取额外参数
            String extras = Preferences.getString(context, "push_sp_extras", null);
            if (extras == null) return;

            //解析额外参数
            Gson gson = new Gson();
            PushParams params = gson.fromJson(extras, PushParams.class);
            // Gson returns null for empty JSON input; that case, or a missing action, ends
            // handling with no launch.
            if (params == null || params.getAction() == null) return;

            String event = params.getAction();
            if (event != null) {
                Intent launchIntent = new Intent();
                // Required because a receiver's context is not an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Unknown actions, and "url" without a detail, fall back to the home screen;
                // "upgrade" and "settings" open the same settings activity with category extras 2
                // and 0.
                switch (event) {
                    case "home":
                        launchIntent.setClass(context, HomeActivity.class);
                        break;
                    case "upgrade":
                        launchIntent.setClass(context, SettingsBaseActivity.class);
                        launchIntent.putExtra("com.galriro.hover.setting_category", 2);
                        break;
                    case "settings":
                        launchIntent.setClass(context, SettingsBaseActivity.class);
                        launchIntent.putExtra("com.galriro.hover.setting_category", 0);
                        break;
                    case "url":
                        if (params.getDetail() != null) {
                            launchIntent.setClass(context, WebViewActivity.class);
                            launchIntent.putExtra("url", params.getDetail());
                        } else {
                            launchIntent.setClass(context, HomeActivity.class);
                        }
                        break;
                    default:
                        launchIntent.setClass(context, HomeActivity.class);
                        break;
                }
                context.startActivity(launchIntent);
                // Cleared only after a launch, so the same extras cannot route a later open.
                Preferences.setString(context, "push_sp_extras", null);
            }
        }
    }
}
