package com.galriro.hover.download2;

import android.content.Context;

import com.galriro.core.dialog.ConfirmDialog;

/**
 * The app's questions with two buttons and messages with one, built on ConfirmDialog. The first
 * text goes on the left button, which calls onConfirm; the second on the right one, which calls
 * onCancel.
 */
public class DialogUtils {

    public static ConfirmDialog createConfirmDialog(Context context, String message, String leftText,
                                                    String rightText, ConfirmCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(message);
        dialog.setLeftButtonText(leftText);
        dialog.setRightButtonText(rightText);
        dialog.setListener(callback);
        return dialog;
    }

    public static ConfirmDialog showConfirmDialog(Context context, String message, String leftText,
                                                  String rightText, ConfirmCallback callback) {
        ConfirmDialog dialog = createConfirmDialog(context, message, leftText, rightText, callback);
        dialog.show();
        return dialog;
    }

    /**
     * A message with one button, whose press runs callback.
     */
    public static ConfirmDialog createSingleActionDialog(Context context, String message,
                                                         String buttonText, final SimpleCallback callback) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(message);
        dialog.setLeftButtonText(buttonText);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                callback.onAction();
            }

            @Override
            public void onCancel() {
            }
        });
        return dialog;
    }

    public static ConfirmDialog showMessageDialog(Context context, String message, String buttonText,
                                                  SimpleCallback callback) {
        ConfirmDialog dialog = createSingleActionDialog(context, message, buttonText, callback);
        dialog.show();
        return dialog;
    }

    /**
     * A message with an "OK" button.
     */
    public static ConfirmDialog showMessageDialog(Context context, String message, SimpleCallback callback) {
        return showMessageDialog(context, message, context.getString(android.R.string.ok), callback);
    }

    /**
     * A titled message with an "OK" button that only closes it.
     */
    public static ConfirmDialog showErrorDialog(Context context, String title, String description) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(description);
        dialog.show();
        return dialog;
    }

    public interface ConfirmCallback extends ConfirmDialog.ConfirmListener {
    }

    public interface SimpleCallback {
        void onAction();
    }
}
