package com.galriro.hover.view.fragments.callbacks;

/**
 * Shows a step of the send-log flow: the first three steps and the page saying the log was sent.
 */
public interface DialogActionListener {
   public void onFirstStep();

   public void onSecondStep();

   public void onThirdStep();
   
   public void onLogSent();
}
