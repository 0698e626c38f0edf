/*
 * Base activity that shows ConfirmDialog instances. Plain messages reuse one lazily created
 * dialog, while showConfirmDialog keeps a separate dialog in confirm mode. Every show call sets a
 * new listener on the reused dialog, so only the callback from the most recent call fires.
 * showMessageSafely and dismissDialog move their work to the UI thread when called from another
 * thread, and the lifecycle overrides only call through to super.
 */
package com.galriro.hover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.galriro.hover.ConfirmDialog;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created once in confirm mode by showConfirmDialog and reused with new text and a new
     * listener on each call.
     */
    protected ConfirmDialog pendingDialog;
    protected ConfirmDialog.ConfirmDialogBuilder dialogBuilder = new ConfirmDialog.ConfirmDialogBuilder();
    /**
     * Shared by showMessage and showMessageWithCallback and created on first use by ensureDialog.
     */
    protected ConfirmDialog dialog;
    /**
     * Plain messages use this listener, which does nothing on confirm or cancel and also replaces
     * any callback that showMessageWithCallback left on the shared dialog.
     */
    private ConfirmDialog.DialogListener dialogListener = new ConfirmDialog.DialogListener() {
        @Override
        public final void onConfirm() {
        }

        @Override
        public final void onCancel() {
        }
    };

    private void ensureDialog() {
        if (dialog == null) {
            dialog = ConfirmDialog.ConfirmDialogBuilder.create(this);
        }
    }

    private void showMessage(int message) {
        ensureDialog();
        dialog.listener = dialogListener;
        dialog.withMessage(getString(message));
        dialog.show();
    }

    /**
     * message, title and button are string resource ids resolved through getString; the callback
     * runs only on confirm, and cancel does nothing.
     */
    public void showConfirmDialog(int message, int title, int button, final Runnable callback) {
        if (pendingDialog == null) {
            pendingDialog = ConfirmDialog.ConfirmDialogBuilder.create(this);
            pendingDialog.confirmMode = true;
        }
        ConfirmDialog confirmDialog = pendingDialog.withMessage(getString(message))
                .withTitle(getString(title))
                .withConfirmText(getString(button));
        confirmDialog.listener = new ConfirmDialog.DialogListener() {
            @Override
            public final void onConfirm() {
                callback.run();
            }

            @Override
            public final void onCancel() {

            }
        };
        confirmDialog.show();
    }

    /**
     * Unlike showMessageSafely, this method does not switch threads; it replaces the shared
     * dialog's listener so that confirm runs the callback.
     */
    public final void showMessageWithCallback(int message, final Runnable callback) {
        ensureDialog();
        dialog.listener = new ConfirmDialog.DialogListener() {
            @Override
            public final void onConfirm() {
                callback.run();
            }

            @Override
            public final void onCancel() {
            }
        };
        dialog.withMessage(getString(message)).show();
    }

    public final void showMessageSafely(final int message) {
        // From a background thread the dialog is shown through runOnUiThread; on the main thread
        // it is shown at once.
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

    protected final void dismissDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // dialog is checked when the Runnable runs, not when it is posted, and only
                    // this shared dialog is dismissed, never pendingDialog.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
