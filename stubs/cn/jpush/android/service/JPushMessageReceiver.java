// Stand-in for the JPush SDK's JPushMessageReceiver: receives the SDK's results and hands each to its callback.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import java.util.LinkedHashSet;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            onTagOperatorResult(context, new JPushMessage(intent.getIntExtra("sequence", 0),
                    new LinkedHashSet<>(intent.getStringArrayListExtra("tags"))));
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}
