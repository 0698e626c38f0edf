/*
 * Drives DialogUtils' dialogs in a bare Activity. A shared StringBuilder records which callback
 * ran, so the order of clicks shows in the string. showConfirmDialog puts its first button text on
 * confirm_left and its second on confirm_right. In these assertions confirm_left calls onConfirm
 * and confirm_right calls onCancel, so the button labelled "Connect" here cancels.
 * showMessageDialog's one button runs the Runnable it was given.
 */
package com.galriro.hover.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Button;

import com.galriro.core.R;
import com.galriro.core.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty builder.
     */
    private final StringBuilder calls = new StringBuilder();
    private final DialogUtils.ConfirmCallback callback = new DialogUtils.ConfirmCallback() {
        @Override
        public void onConfirm() {
            calls.append("confirm ");
        }

        @Override
        public void onCancel() {
            calls.append("cancel ");
        }
    };

    @Test
    public void theFirstTextsButtonConfirmsAndTheSecondsCancels() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConfirmDialog dialog = DialogUtils.showConfirmDialog(activity, "Connect?", "Cancel", "Connect", callback);
        Button left = dialog.findViewById(R.id.confirm_left);
        Button right = dialog.findViewById(R.id.confirm_right);
        assertEquals("Cancel", left.getText().toString());
        assertEquals("Connect", right.getText().toString());

        // The right button appends "cancel " and dismisses the dialog.
        right.performClick();
        assertFalse(dialog.isShowing());
        // A second dialog is needed because the first is dismissed; its left button appends
        // "confirm ".
        DialogUtils.showConfirmDialog(activity, "Connect?", "Cancel", "Connect", callback)
                .findViewById(R.id.confirm_left).performClick();
        assertEquals("cancel confirm ", calls.toString());
    }

    @Test
    public void aMessageDialogsButtonRunsItsAction() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ConfirmDialog dialog = DialogUtils.showMessageDialog(activity, "Download failed", "Retry",
                () -> calls.append("retry "));
        // The message dialog's single button is the one with id confirm_left.
        dialog.findViewById(R.id.confirm_left).performClick();
        assertEquals("retry ", calls.toString());
    }
}
