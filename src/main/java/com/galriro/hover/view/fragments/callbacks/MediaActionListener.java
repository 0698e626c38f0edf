package com.galriro.hover.view.fragments.callbacks;

/**
 * Receives the result of a firmware version check: the version info, whether the firmware is
 * already the latest, and whether there is no internet.
 */
public interface MediaActionListener {
   public void showVersionInfo(String currentVersion, String latestVersion, String fileSize);

   public void showAlreadyLatest(boolean alreadyLatest);
   
   public void showNoInternet(boolean noInternet);
}
