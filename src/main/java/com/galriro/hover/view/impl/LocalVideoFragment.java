/*
 * Local media page for videos: it uses a RemoteMediaAdapter for its list, shows the no-video text
 * when empty, and hides the share button.
 */
package com.galriro.hover.view.impl;

import android.view.View;

import com.galriro.hover.R;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.adapter.RemoteMediaAdapter;

public class LocalVideoFragment extends LocalMediaFragment {
   private static final String TAG = LocalVideoFragment.class.getSimpleName();

   @Override
   protected int getEmptyTextResId() {
       return R.string.album_no_video;
   }
   
   @Override
   public BaseMediaItemAdapter createAdapter() {
     return new RemoteMediaAdapter(getActivity(), layoutManager, this);
   }

   @Override
   protected void updateSelectionInfo() {
      // Runs after the base refresh, so share stays hidden whatever that refresh set.
      super.updateSelectionInfo();
          
      // Hide share button on Videos page
      shareButton.setVisibility(View.GONE);
   }
}
