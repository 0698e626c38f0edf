/*
 * Checks that a pending drone activation is uploaded and marked done when the home screen opens
 * and no drone answers. A web service and a drone are started from temporary folders and the app
 * is pointed at both. The drone is then stopped, and one unactivated row is queued in the
 * activation table before the home activity is set up. The test drains the main looper until every
 * row reads as activated, then checks the web service received the serial.
 */
package com.galriro.hover.newui.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galriro.core.db.table.ActivateTable;
import com.galriro.core.network.response.Activate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class HomePresenterImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A drone activated while the phone was on its Wi-Fi is reported once the home screen finds no drone. */
    @Test
    public void queuedActivationsUploadWhenNoDroneIsLinkedAndAreMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInWebService web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        // The drone is started only so the app has an address for it; stopping it straight away
        // leaves that address unanswered.
        StandInDrone drone = StandInDrone.start(folder.newFolder("drone"));
        drone.pointAppAtIt();
        drone.stop();
        ActivateTable.insertActivate(app, "1-1.8-1.0.21", "SN-0001", "31.2,121.5", 1500000000L, false);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // At most 200 rounds of draining the main looper and sleeping 50 ms, so about ten seconds
        // of real time, for the upload done off the main thread. The final asserts fail if the
        // rows are still pending after that.
        for (int i = 0; i < 200 && !ActivateTable.queryAll(app).stream().allMatch(Activate::isActivated); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ActivateTable.queryAll(app).stream().allMatch(Activate::isActivated));
        assertTrue(web.activations().stream().anyMatch(record -> record.get("sn").getAsString().equals("SN-0001")));
        home.pause().stop().destroy();
        web.stop();
    }
}
