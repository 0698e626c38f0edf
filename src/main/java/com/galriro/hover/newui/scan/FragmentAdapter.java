/*
 * State-saving pager over a list of fragments that the caller also holds. Adding or removing
 * through this adapter mutates that shared list and then refreshes the pager. Because every item
 * reports POSITION_NONE, each refresh rebuilds all pages, so the indexes stay aligned with the
 * list. pauseVideoAt stops playback on either of the two video fragment types at an index.
 */
package com.galriro.hover.newui.scan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.galriro.hover.newui.scan.fragments.SocialHubVideoFragment;
import com.galriro.hover.newui.scan.fragments.VideoFragment;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments;

    public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Without POSITION_NONE, the pager would keep stale fragments at their old positions after
        // add or remove.
        return PagerAdapter.POSITION_NONE;
    }


    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public void pauseVideoAt(int index) {
        // Both type checks run independently. A fragment of any other type is left alone, and the
        // index must be within the list.
        if (fragments.get(index) instanceof VideoFragment) {
            ((VideoFragment) fragments.get(index)).pausePlayback();
        }

        if (fragments.get(index) instanceof SocialHubVideoFragment) {
            ((SocialHubVideoFragment) fragments.get(index)).pauseVideo();
        }
    }

    public void removeFragment(int position) {
        // Positions after the removed index shift down by one. The refresh that follows rebuilds
        // the pages so they match the new order.
        fragments.remove(position);
        notifyDataSetChanged();
    }
}
