package com.galriro.hover.view.fragments.callbacks;

/**
 * Callbacks for a dialog's confirm, cancel, show and dismiss events.
 */
public interface DialogActionListener {
   public void onConfirm();

   public void onCancel();

   public void onShow();
   
   public void onDismiss();
}
