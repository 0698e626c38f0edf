/*
 * Checks that ShareHelper.shareImage, asked to share one photo path to the platform chosen by the
 * share icon resource, shows the app's alert with the alert_content message and starts no
 * activity, as it does when that platform's app is not installed on the Robolectric device.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.galriro.core.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class OneKeyShareDialogTest {

    @Test
    public void sharingAPhotoToAPlatformWithoutItsAppSaysSo() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The photo path is only passed along; no file is written for it.
        new OneKeyShareDialog.ShareHelper().shareImage(activity, Collections.singletonList("/sdcard/DCIM/IMG_0001.jpg"),
                R.mipmap.n4_icon_album_videos_edit_share_wechat);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_content),
                ((TextView) alert.findViewById(com.galriro.core.R.id.confirm_message)).getText().toString());
        // Null means no activity was started for the share.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
