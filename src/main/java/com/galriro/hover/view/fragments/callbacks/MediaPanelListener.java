package com.galriro.hover.view.fragments.callbacks;

/**
 * Steps of the firmware update flow for the screen that shows them: never connected, steps one
 * to four, success, and alerts.
 */
public interface MediaPanelListener {
   public void onNeverConnected();

   public void onShowAlert(String title, int messageRes, boolean closable);

   public void onFirstStep();

   public void onSecondStep();
   
   public void onThirdStep();

   public void onFourthStep();
   
   public void onUpdateSuccessful();
}
