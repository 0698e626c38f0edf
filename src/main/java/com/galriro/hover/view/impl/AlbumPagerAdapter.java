/*
 * Supplies the two album pages, photos then videos, to a pager. Each position maps to a new local
 * image or video fragment and a localized title, and any position other than 0 or 1 gives null.
 */
package com.galriro.hover.view.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.view.AbstractBaseFragment;
import com.galriro.hover.view.adapter.AlbumPagerBaseAdapter;

public class AlbumPagerAdapter extends AlbumPagerBaseAdapter {
   
   public AlbumPagerAdapter(FragmentManager fm) {
      super(fm);
      // Sized to match getCount, so positions 0 and 1 each have a slot.
      fragments = new AbstractBaseFragment[2];
   }

   @Override
   public Fragment getItem(int position) {
      // A fresh fragment is built on every call and replaces the one stored in its slot.
      switch (position) {
         case 0:
            fragments[0] = new LocalImageFragment();
            return fragments[0];
            
         case 1:
            fragments[1] = new LocalVideoFragment();
            return fragments[1];
            
         default:
            return null;
      }
   }

   @Override   
   public int getCount() {
      return 2;
   }

   @Override
   public CharSequence getPageTitle(int position) {
      switch (position) {
         case 0:
            return BaseApplication.getAppContext().getResources().getString(R.string.photos);
            
         case 1:
            return BaseApplication.getAppContext().getResources().getString(R.string.videos);
            
         default:
            return null;
      }
   }
}
