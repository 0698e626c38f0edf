/*
 * Drives the hover dialog activity from an intent carrying a dialog response. One test ticks the
 * don't-show-again box and checks that the dialog's id is saved to preferences by the time the
 * activity is stopped. The other opens the detail page and checks that nothing is saved without
 * the tick. Robolectric gives each test a fresh application, so the second test's empty preference
 * is not affected by the first.
 */
package com.galriro.hover.newui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.galriro.core.network.response.HoverDialogAction;
import com.galriro.core.network.response.HoverDialogResponse;
import com.galriro.core.util.Preferences;
import com.galriro.hover.R;
import com.galriro.hover.WebViewActivity;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HoverDialogActivityTest {

    private ActivityController<HoverDialogActivity> show(HoverDialogResponse dialog) {
        // The response travels as an intent extra under the key the activity's companion gives,
        // and setup() runs the activity through create, start and resume.
        Intent intent = new Intent().putExtra(HoverDialogActivity.Companion.getBodyKey(), dialog);
        return Robolectric.buildActivity(HoverDialogActivity.class, intent).setup();
    }

    @Test
    public void tickingDontShowAgainRemembersTheDialogOnClose() {
        ActivityController<HoverDialogActivity> controller =
                show(new HoverDialogResponse("d7", true, "News", null, "A message", null));
        HoverDialogActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_layout_pop_hover_dialog).getVisibility());
        activity.findViewById(R.id.check_box_pop_hover_dialog).performClick();
        activity.findViewById(R.id.img_hover_dialog_close).performClick();
        // The id is checked only after pause and stop, so the test passes whether the activity
        // saves it on the close click or while stopping.
        controller.pause().stop();
        assertEquals("d7", Preferences.getString(activity, "key_hover_dialog_id", null));
    }

    @Test
    public void theDetailOpensItsPageAndWithoutTheTickNothingIsRemembered() {
        // The action is parsed from JSON with Gson, so its title and url reach the activity the
        // same way a server reply would.
        ActivityController<HoverDialogActivity> controller = show(new HoverDialogResponse("d8", true,
                "News", null, "A message", new Gson().fromJson(
                "{\"title\":\"More\",\"url\":\"http://127.0.0.1/news\"}", HoverDialogAction.class)));
        HoverDialogActivity activity = controller.get();
        activity.findViewById(R.id.btn_detail_pop_hover_dialog).performClick();
        // The detail click must start the web view activity, passing the action's url under the
        // "url" extra.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/news", page.getStringExtra("url"));
        controller.pause().stop();
        assertNull(Preferences.getString(activity, "key_hover_dialog_id", null));
    }
}
