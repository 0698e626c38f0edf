// Stand-in for the JPush SDK's JPushInterface: there is no push service here, so no notification ever arrives; the tags the app sets are kept on this device and their result goes to the app's JPushMessageReceiver, as the SDK delivers it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    /** The action the SDK's results reach the app's JPushMessageReceiver under. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    public static void init(Context context) {
    }

    public static void stopCrashHandler(Context context) {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        Intent result = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        result.putExtra("sequence", sequence);
        result.putStringArrayListExtra("tags", new ArrayList<>(tags));
        context.sendBroadcast(result);
    }

    /** Keeps the tags the service accepts: 1 to 40 bytes of letters, digits and _!@#$&*+=.| */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tag != null && tag.matches("[\\p{L}\\p{N}_!@#$&*+=.|]+")
                    && tag.getBytes(StandardCharsets.UTF_8).length <= 40) {
                valid.add(tag);
            }
        }
        return valid;
    }
}
