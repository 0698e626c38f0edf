package com.galriro.hover.view.fragments.callbacks;

/**
 * Receives share outcomes and loading and edit-mode changes from media views.
 */
public interface MediaActionListener {
   public void onShareResult(String type, String mediaName, String result);

   public void onLoadingChanged(boolean isLoading);
   
   public void onEditModeChanged(boolean isEditMode);
}
