/*
 * Local album page shared by the photo and video tabs. After the view is built, the share and
 * delete buttons route to one listener that checks the adapter's selection, then either opens a
 * share dialog or asks to confirm deletion. Pause and resume tell the adapter the download link is
 * disconnected or connected, so that state follows the fragment's lifecycle.
 */
package com.galriro.hover.view.impl;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog.ConfirmListener;
import com.galriro.hover.OneKeyShareDialog;
import com.galriro.hover.R;
import com.galriro.hover.view.MediaItemBaseFragment;

/**
 * Inherited from MediaItemBaseFragment, used to display local media files.
 */
public abstract class LocalMediaFragment extends MediaItemBaseFragment {
  /** LOG TAG */
  @SuppressWarnings("unused")
  private static final String TAG = LocalMediaFragment.class.getSimpleName();

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Wired after super.onViewCreated, and both buttons share one listener that tells them apart
    // by view id.
    shareButton.setOnClickListener(clickListener);
    deleteButton.setOnClickListener(clickListener);
  }

  protected OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.getId() == shareButton.getId()) {
        int count = adapter.getSelectedCount();
  
        // Sharing allows between 1 and 6 selected items
        if (count < 1) {
          Toast.makeText(getActivity(), R.string.alert_share_min, Toast.LENGTH_SHORT)
              .show();
        } else if (count > 6) {
          Toast.makeText(getActivity(), R.string.alert_share_max, Toast.LENGTH_SHORT)
              .show();
        } else {
          // Reached only for 1 to 6 selected items; for example, 7 selected shows the max toast
          // instead.
          new OneKeyShareDialog.ShareHelper().showShareDialog(adapter.getSelectedPaths(), false,
              getActivity(), getActivity().getFragmentManager());
        }
      } else if (v.getId() == deleteButton.getId()) {
        if (adapter.getSelectedCount() == 0) {
          return; // nothing to delete when no item is selected
        }
  
        String content = String.format(
            getResources().getString(R.string.delete_media_confirm_content),
            adapter.getSelectedCount());
  
        new AlertHelper().showConfirmDialog(getContext(), content, null, null, new ConfirmListener() {
          @Override
          public void onConfirm() {
            adapter.deleteSelected();
            setSelectionMode(false);
            // The empty view is recomputed from what the adapter still holds, so deleting the last
            // item shows it.
            updateEmptyView(adapter.getMediaItemCount() == 0);
          }
  
          @Override
          public void onCancel() {
            // Cancelling clears every selection before leaving selection mode, so the next
            // selection starts empty.
            adapter.selectAll(false);
            setSelectionMode(false);
          }
        });
      }
    }
  };
  
  @Override
  public void onPause() {
    super.onPause();
    adapter.onDownloadDisconnected();
  }

  @Override
  public void onResume() {
    super.onResume();
    adapter.onDownloadConnected();
  }
}
