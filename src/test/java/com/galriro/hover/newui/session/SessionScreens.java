package com.galriro.hover.newui.session;

import static com.galriro.hover.Waits.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.drone.StandInDrone;

/** What the session screens' tests share: the drone's link as after a flight, and a screen laid out on a phone. */
public final class SessionScreens {
    private SessionScreens() {
    }

    /** The app is on the drone's link before it shows a session, as after a flight. */
    public static void linkToTheDrone(StandInDrone drone) {
        HoverController controller = HoverController.getInstance(BaseApplication.getAppContext());
        controller.setResponseListener(new HoverController.HoverResponseListener() {
            @Override
            public boolean onMessage(byte[] message) {
                return false;
            }

            @Override
            public void onConnectionChanged(boolean connected) {
            }
        });
        waitFor(() -> controller.isConnected() && drone.isLinked());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller =
                Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume();
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        controller.visible();
        return controller.get();
    }
}
