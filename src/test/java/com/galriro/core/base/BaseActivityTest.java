/*
 * Checks that BaseActivity's dialogs run the right action for each button. Each action appends a
 * word to a shared buffer, so the buffer's final text shows which actions ran and in what order.
 */
package com.galriro.core.base;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Button;

import com.galriro.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Appended to by the actions; its text at the end shows every action that ran.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void aChoiceRunsThePositiveActionFromThePositiveButton() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        // Title, positive label, negative label, then the negative action and the positive action;
        // the test expects the second to run from the confirm_right button.
        activity.showChoiceDialog(activity, android.R.string.ok, android.R.string.yes, android.R.string.no,
                () -> calls.append("later "), () -> calls.append("calibrate "));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button positive = dialog.findViewById(R.id.confirm_right);
        assertEquals(activity.getString(android.R.string.yes), positive.getText().toString());
        positive.performClick();
        assertEquals("calibrate ", calls.toString());
    }

    @Test
    public void aConfirmationRunsItsActionOnlyFromTheConfirmButton() {
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        activity.showConfirmDialogWithCancel(android.R.string.ok, android.R.string.cancel, android.R.string.yes,
                () -> calls.append("delete "));
        // The first dialog is closed from its left button and must run nothing; only the second,
        // closed from its right button, adds "delete ".
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_left).performClick();
        activity.showConfirmDialogWithCancel(android.R.string.ok, android.R.string.cancel, android.R.string.yes,
                () -> calls.append("delete "));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_right).performClick();
        assertEquals("delete ", calls.toString());
    }
}
