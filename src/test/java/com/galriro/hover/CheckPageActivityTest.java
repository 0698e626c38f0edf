/*
 * Drives CheckPageActivity through Robolectric, one page number per intent, and checks each page's
 * title or text and the intent or result its buttons produce; CheckTrialActivity's two buttons are
 * checked the same way. open() builds a fresh, fully set-up activity for every button, so no click
 * runs on a page that has already started something or finished. Started intents are read from the
 * activity's shadow, or through next() from the application's shadow when the activity reference
 * is not kept.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.compatibleView.CompatibleCameraActivity;
import com.galriro.hover.event.AppEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The check pages shown before a shot, and the trial page for old firmware: each page's texts and
 * what its buttons open.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPageActivityTest {
    /**
     * Application context used to resolve expected strings and to address the intents built in
     * open().
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theWifiPageOpensTheWifiSettingsOrGoesBack() {
        CheckPageActivity page = open(1);
        assertEquals(app.getString(R.string.check_page_wifi_title), text(page, R.id.txt_check_page_title));
        page.findViewById(R.id.txt_check_page_btn_right).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // A second instance is opened so the left button is checked on a page that has not already
        // started the Wi-Fi settings.
        CheckPageActivity back = open(1);
        back.findViewById(R.id.txt_check_page_btn_left).performClick();
        // The left button both sets result code 202 and finishes the page; both are checked.
        assertEquals(202, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void theFirmwarePageShowsTheChangeLogThenUpdatesOrSkipsToTheCamera() {
        // Page 4 reads the change log from default preferences under this key, so it is written
        // before the page is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_new_version_change_logs",
                "{\"changelog\":[{\"style\":\"list\",\"content\":[\"ignored\"]},"
                        + "{\"style\":\"text\",\"content\":[\"Steadier orbit\",\"Longer flights\"]}]}").commit();
        CheckPageActivity page = open(4);
        // Only the entry styled "text" reaches the description: the "list" entry's content is left
        // out, and each text line is followed by a newline, giving "Steadier orbit\nLonger
        // flights\n".
        assertEquals("Steadier orbit\nLonger flights\n", text(page, R.id.txt_check_page_update_desc));
        page.findViewById(R.id.txt_check_page_btn_right).performClick();
        Intent update = shadowOf(page).getNextStartedActivity();
        assertEquals(SettingsBaseActivity.class.getName(), update.getComponent().getClassName());
        // Category 2 is the one SettingsBaseActivityTest maps to UpdateFragment.
        assertEquals(2, update.getIntExtra("com.galriro.hover.setting_category", -1));

        CheckPageActivity skip = open(4);
        skip.findViewById(R.id.txt_check_page_btn_left).performClick();
        Intent camera = shadowOf(skip).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera mode matches the ShotMode.Running that open() passes as the page type.
        assertEquals(ShotMode.Running.getValue(), camera.getIntExtra("key_camera_mode", -1));
    }

    @Test
    public void theGimbalClearMemoryAndFlyFirstPagesGoOn() {
        open(7).findViewById(R.id.txt_check_page_btn_right).performClick();
        assertEquals(CameraActivity.class.getName(), next().getComponent().getClassName());

        // Subscribed before page 9 opens, so the event sent by its left button is caught; exactly
        // one event is expected.
        List<String> events = new ArrayList<>();
        AppEvents.observeString().subscribe(events::add);
        open(9).findViewById(R.id.txt_check_page_btn_left).performClick();
        assertEquals(List.of("clear_memory_upgrade"), events);

        // Page 101 has an OK button instead of the left and right pair.
        CheckPageActivity flyFirst = open(101);
        assertEquals(app.getString(R.string.flying_hover_camera), text(flyFirst, R.id.txt_check_page_title));
        flyFirst.findViewById(R.id.txt_check_page_btn_ok).performClick();
        Intent tutorial = next();
        assertEquals(TutorialVideoActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(ShotMode.FirstStep, tutorial.getSerializableExtra("tutorial_video_intent"));
    }

    @Test
    public void theTrialPageOpensTheOldFirmwaresCameraOrTheUpdate() {
        // No page extras are given; the trial page is built from its class alone.
        CheckTrialActivity trial = Robolectric.setupActivity(CheckTrialActivity.class);
        trial.findViewById(R.id.tv_check_trial_enter_preview).performClick();
        Intent camera = shadowOf(trial).getNextStartedActivity();
        assertEquals(CompatibleCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The default of 0 differs from the expected -1, so the test shows the extra was put with
        // -1 rather than left out.
        assertEquals(-1, camera.getIntExtra("key_camera_mode", 0));

        CheckTrialActivity update = Robolectric.setupActivity(CheckTrialActivity.class);
        update.findViewById(R.id.tv_check_trial_update).performClick();
        // The update button opens settings category 2, the same page the firmware page's right
        // button opens.
        assertEquals(2, shadowOf(update).getNextStartedActivity().getIntExtra("com.galriro.hover.setting_category", -1));
    }

    private CheckPageActivity open(int page) {
        Intent intent = new Intent(app, CheckPageActivity.class).putExtra("home_check_page_intent", page)
                .putExtra("home_check_page_type", ShotMode.Running);
        // setup() runs create, start and resume, so the views exist and take clicks.
        return Robolectric.buildActivity(CheckPageActivity.class, intent).setup().get();
    }

    private Intent next() {
        // Used when the page's activity reference was not kept.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(CheckPageActivity page, int id) {
        // The id must name a TextView; any other view fails the cast.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
