/*
 * Local media page for photos: it backs the list with a LocalMediaAdapter, shows the no-image text
 * when empty, and leaves the abort-download control untouched since its override does nothing.
 */
package com.galriro.hover.view.impl;

import com.galriro.hover.R;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.adapter.LocalMediaAdapter;

public class LocalImageFragment extends LocalMediaFragment {
   private static final String TAG = LocalImageFragment.class.getSimpleName();

   @Override
   public void setAbortDownloadVisible(boolean isVisible) {
   }

   @Override
   public BaseMediaItemAdapter createAdapter() {
     return new LocalMediaAdapter(getActivity(), layoutManager, this);
   }

   @Override
   protected int getEmptyTextResId() {
      return R.string.album_no_image;
   }

   @Override
   public void updateEmptyView(boolean isEmpty) {
      super.updateEmptyView(isEmpty);
   }
}
