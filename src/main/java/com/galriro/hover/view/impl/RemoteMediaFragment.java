/*
 * Remote album page that takes a media list, counts its images and videos, and decides from those
 * counts and its own subclass whether the empty view shows. The share button is reused as a
 * download button that is enabled only when the adapter reports downloadable items. Deleting asks
 * for confirmation and then lowers the image or video count by the number removed, so the empty
 * view can be updated without a new list.
 */
package com.galriro.hover.view.impl;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog.ConfirmListener;
import com.galriro.hover.R;
import com.galriro.hover.view.MediaItemBaseFragment;
import com.galriro.hover.view.adapter.DownloadableMediaAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherited from MediaItemBaseFragment, used to display remote media files.
 */
public abstract class RemoteMediaFragment extends MediaItemBaseFragment {
  private List<DbAlbumMedia> mediaList = new ArrayList<DbAlbumMedia>();
  /**
   * Per-type totals from the last list, lowered on each confirmed delete; imageMode chooses which
   * one the delete path uses.
   */
  private int imageCount = 0;
  private int videoCount = 0;
  private boolean imageMode;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    shareButton.setImageResource(R.drawable.btn_setting_memory_download);
    shareButton.setOnClickListener(clickListener);
    deleteButton.setOnClickListener(clickListener);
  }

  protected OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Downloading the selection ends selection mode and starts the adapter's progress polling.
      if (v.getId() == shareButton.getId()) { // Share button acts as the download button here
        ((DownloadableMediaAdapter) adapter).downloadSelected();
        setSelectionMode(false);
        
        adapter.startProgressPolling();
      } else if (v.getId() == deleteButton.getId()) {
        // Captured before the dialog opens so onConfirm uses the number that was selected, even
        // after deleteSelected runs.
        final int count = adapter.getSelectedCount();
        if (adapter.getSelectedCount() == 0) {
          return; // nothing to delete when no item is selected
        }

        String content = String.format(
            getResources().getString(R.string.delete_media_confirm_content),
            adapter.getSelectedCount());

        new AlertHelper().showConfirmDialog(getActivity(), content, null, null, new ConfirmListener() {
          @Override
          public void onConfirm() {
            adapter.deleteSelected();
            setSelectionMode(false);
            if (imageMode) {
              // For example, with 5 images, deleting 2 keeps the list shown and leaves 3; deleting
              // all 5 shows the empty view and leaves 0.
              if (count < imageCount) {
                updateEmptyView(false); 
              } else {
                updateEmptyView(true);
              }
              imageCount = imageCount - count;
            } else {
              if (count < videoCount) {
                updateEmptyView(false); 
              } else {
                updateEmptyView(true);
              }
              videoCount = videoCount - count;
            }
          }

          @Override
          public void onCancel() {
            adapter.selectAll(false);
            setSelectionMode(false);
          }
        });
      }
    }
  };

  public void setMediaList(List<DbAlbumMedia> list) {
    if (list != null) {
      ((DownloadableMediaAdapter) adapter).populateItems(list);
      countMedia(list);
      mediaList.clear();
      mediaList.addAll(list);
    } else {
      // A null list shows the empty view and hands the adapter an empty list.
      updateEmptyView(true);
      ((DownloadableMediaAdapter) adapter).populateItems(new ArrayList<DbAlbumMedia>()); // Clear old data
    }
  }

  private void countMedia(List<DbAlbumMedia> list) {
    imageCount = 0;
    videoCount = 0;
    // Null entries are skipped, and types other than 1 and 2 count toward neither total.
    for (DbAlbumMedia mediaItem : list) {
      if (mediaItem != null) {
        // type 1 is an image, type 2 a video
        if (mediaItem.getType() == 1) {
          imageCount++;
        }
        if (mediaItem.getType() == 2) {
          videoCount++;
        }
      } 
    }
    // If this is neither subclass, the empty view and imageMode are left as they were.
    if (this instanceof RemoteImageFragment) {
      updateEmptyView(imageCount >= 1 ? false : true);
      imageMode = true;
    } else if (this instanceof RemoteVideoFragment) {
      updateEmptyView(videoCount >= 1 ? false : true);
      imageMode = false;
    }
  }

  @Override
  protected void updateSelectionInfo() {
    super.updateSelectionInfo();

    if (((DownloadableMediaAdapter) adapter).getDownloadableCount() > 0) {
      shareButton.setEnabled(true);
    } else {
      shareButton.setEnabled(false);
    }
  }
}
