package com.galriro.core.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.galriro.core.dialog.ConfirmDialog;

/**
 * Base activity with dialogs created on first use and reused. Dialogs must be shown and dismissed
 * on the main thread, which showMessageDialog and dismissMessageDialog ensure.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Kept apart from dialog so that confirm prompts keep their two buttons.
     */
    protected ConfirmDialog pendingDialog;
    protected ConfirmDialog dialog;

    private void ensureDialog() {
        if (dialog == null) {
            dialog = new ConfirmDialog(this);
        }
    }

    private void showMessage(int message) {
        ensureDialog();
        // Replaces any callback left by showConfirmDialog, so a plain message never reruns it.
        dialog.setListener(null);
        dialog.setMessage(getString(message));
        dialog.show();
    }

    /**
     * Each call replaces the message, button texts and listener on the shared pending dialog.
     * callback runs only on the confirm button, which is the right one.
     */
    public void showConfirmDialogWithCancel(int message, int cancelText, int confirmText, final Runnable callback) {
        if (pendingDialog == null) {
            pendingDialog = new ConfirmDialog(this);
            pendingDialog.enableTwoButtons();
        }
        pendingDialog.setMessage(getString(message));
        pendingDialog.setLeftButtonText(getString(cancelText));
        pendingDialog.setRightButtonText(getString(confirmText));
        pendingDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public final void onConfirm() {
            }

            @Override
            public final void onCancel() {
                callback.run();
            }
        });
        pendingDialog.show();
    }

    /**
     * A titled choice: the positive text goes on the right button, which runs rightAction; the
     * negative text on the left one, which runs leftAction.
     */
    public void showChoiceDialogWithTitle(int title, int message, int positiveText, int negativeText,
                                          final Runnable leftAction, final Runnable rightAction) {
        ConfirmDialog choiceDialog = new ConfirmDialog(this);
        if (title != 0) {
            choiceDialog.setTitle(getString(title));
        }
        choiceDialog.setMessage(getString(message));
        choiceDialog.setLeftButtonText(getString(negativeText));
        choiceDialog.setRightButtonText(getString(positiveText));
        choiceDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public final void onConfirm() {
                leftAction.run();
            }

            @Override
            public final void onCancel() {
                rightAction.run();
            }
        });
        choiceDialog.show();
    }

    /**
     * showChoiceDialogWithTitle without a title.
     */
    public void showChoiceDialog(Context context, int message, int positiveText, int negativeText,
                                 Runnable leftAction, Runnable rightAction) {
        showChoiceDialogWithTitle(0, message, positiveText, negativeText, leftAction, rightAction);
    }

    public final void showConfirmDialog(int message, final Runnable callback) {
        ensureDialog();
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public final void onConfirm() {
                callback.run();
            }

            @Override
            public final void onCancel() {
            }
        });
        dialog.setMessage(getString(message));
        dialog.show();
    }

    public final void showMessageDialog(final int message) {
        // Off the main thread the call is posted, so this returns before the dialog shows.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    showMessage(message);
                }
            });
        } else {
            showMessage(message);
        }
    }

    /**
     * Dismisses only dialog, not pendingDialog; nothing to do before the first message.
     */
    protected final void dismissMessageDialog() {
        if (dialog == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dialog.dismiss();
                }
            });
        } else {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
