/*
 * Robolectric tests that broadcast the push SDK's received and opened actions to the app's own
 * package and check which screen the opened notification starts. open() sends the received
 * broadcast carrying JSON extras, then an opened broadcast with no extras. The route can therefore
 * only come from what was kept from the received one. A final bare opened broadcast checks that a
 * handled notification does not route twice.
 */
package com.galriro.hover.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.WebViewActivity;
import com.galriro.hover.newui.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications as the push SDK hands them to the app's receiver: received, then opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMsgReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent open(String extras) {
        // setPackage limits delivery to receivers in this app.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()));
        // Idling runs the queued broadcast deliveries before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void anOpenedNotificationRoutesByItsActionOnce() {
        Intent upgrade = open("{\"action\":\"upgrade\"}");
        assertEquals(SettingsBaseActivity.class.getName(), upgrade.getComponent().getClassName());
        // An upgrade action opens settings at category 2. The -1 default makes a missing extra
        // fail the check instead of passing as 0.
        assertEquals(2, upgrade.getIntExtra("com.galriro.hover.setting_category", -1));

        Intent page = open("{\"action\":\"url\",\"detail\":\"http://127.0.0.1/news\"}");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", page.getStringExtra("url"));

        // This opened broadcast has no received broadcast before it, so nothing should start.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLinkNotificationWithoutItsAddressOpensTheHomeScreen() {
        // A url action with no detail falls back to the home screen.
        Intent home = open("{\"action\":\"url\"}");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }
}
