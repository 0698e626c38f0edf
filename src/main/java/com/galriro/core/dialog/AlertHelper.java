package com.galriro.core.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows one ConfirmDialog and keeps it, so that its title, message and progress can change while
 * it shows.
 */
public class AlertHelper {
    private ConfirmDialog dialog;
    private ConfirmDialog.ConfirmListener listener;

    /**
     * The listener of the next showConfirm.
     */
    public void setListener(ConfirmDialog.ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * A message with one "OK" button when closable. One that is not closable has no button and
     * stays through Back.
     */
    public void showAlert(Context context, String message, boolean closable) {
        showAlertWithTitle(context, null, message, closable);
    }

    public void showAlertWithTitle(Context context, String title, String message, boolean closable) {
        dialog = create(context, title, message);
        if (!closable) {
            dialog.setLeftButtonText(null);
        }
        dialog.setCancelable(closable);
        dialog.show();
    }

    /**
     * Asks with "OK" and "Cancel"; the answer goes to the listener set before.
     */
    public void showConfirm(Context context, String message) {
        showConfirmDialog(context, message, null, null, listener);
    }

    /**
     * Asks with two buttons; a null text keeps that button's "OK" or "Cancel".
     */
    public void showConfirmDialog(Context context, String message, String leftText,
                                  String rightText, ConfirmDialog.ConfirmListener listener) {
        dialog = create(context, null, message);
        dialog.enableTwoButtons();
        if (leftText != null) {
            dialog.setLeftButtonText(leftText);
        }
        if (rightText != null) {
            dialog.setRightButtonText(rightText);
        }
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * A titled dialog with the buttons whose texts are given, none where both are null.
     */
    public void showTitledConfirmDialog(Context context, String title, String message, String leftText,
                                        String rightText, ConfirmDialog.ConfirmListener listener) {
        dialog = create(context, title, message);
        dialog.setLeftButtonText(leftText);
        dialog.setRightButtonText(rightText);
        dialog.setListener(listener);
        dialog.show();
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        dialog.setOnKeyListener(onKeyListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private static ConfirmDialog create(Context context, String title, String message) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        return dialog;
    }
}
