/*
 * Adapts two Runnables to ConfirmDialog.ConfirmListener: confirming runs confirmAction and
 * cancelling runs cancelAction.
 */
package com.galriro.hover.view;

import com.galriro.core.base.BaseActivity;
import com.galriro.core.dialog.ConfirmDialog;

public final class ConfirmCallback implements ConfirmDialog.ConfirmListener {
    final BaseActivity activity;
    final Runnable confirmAction;
    final Runnable cancelAction;

    /**
     * The activity is stored as given and is not used by either callback method.
     */
    public ConfirmCallback(BaseActivity activity, Runnable confirmAction, Runnable cancelAction) {
        this.activity = activity;
        this.confirmAction = confirmAction;
        this.cancelAction = cancelAction;
    }

    @Override
    public final void onConfirm() {
        this.confirmAction.run();
    }

    @Override
    public final void onCancel() {
        this.cancelAction.run();
    }
}
