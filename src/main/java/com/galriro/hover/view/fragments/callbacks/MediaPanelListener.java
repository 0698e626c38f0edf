package com.galriro.hover.view.fragments.callbacks;

/**
 * Events from a media selection panel: selection changes, delete, pause, resume and refresh.
 */
public interface MediaPanelListener {
   public void onSelectAll();

   public void onItemSelected(String filterType, int count, boolean isRemote);

   public void onClearSelection();

   public void onDelete();
   
   public void onThirdStep();

   public void onFourthStep();
   
   public void onRefresh();
}
