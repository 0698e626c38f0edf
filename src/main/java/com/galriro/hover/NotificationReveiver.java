/*
 * Broadcast receiver that stores the current time under connectHoverTime in preferences and posts
 * a battery-time notification with vibration. Tapping the notification opens the app's launcher
 * activity through an immutable pending intent, and the tap also dismisses it.
 */
package com.galriro.hover;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galriro.core.util.Preferences;

public class NotificationReveiver extends BroadcastReceiver {
    private static final String TAG = NotificationReveiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive:" + System.currentTimeMillis());
        // The stored value is milliseconds since the epoch, the same clock read as in the log line
        // above.
        Preferences.setLong(context, "connectHoverTime", System.currentTimeMillis());
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Hover");
        bigTextStyle.bigText(context.getString(R.string.notification_battery_time));

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true).setContentTitle("Hover").setContentText(context.getString(R.string.notification_battery_time)).setStyle(bigTextStyle).setDefaults(Notification.DEFAULT_VIBRATE).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(mPendingIntent);
        Notification notification = builder.build();
        // The fixed id 101 means each broadcast replaces the previous notification instead of
        // adding another.
        mNotificationManager.notify(101, notification);
    }
}
