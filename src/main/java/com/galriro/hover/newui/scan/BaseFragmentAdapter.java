/*
 * Pages through a fixed list of fragments with a FragmentPagerAdapter that reports every page as
 * changed. It records the last requested position and derives item IDs from a base offset plus the
 * position.
 */
package com.galriro.hover.newui.scan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class BaseFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    private int currentPosition;

    /**
     * Added to the position in getItemId. It stays 0 here, so IDs equal positions: for example,
     * position 3 gives ID 3.
     */
    private long baseItemId = 0;

    @Override
    public Fragment getItem(int position) {
        // Records the last position the pager asked for. This is not necessarily the visible page,
        // because the pager also builds neighbouring pages ahead of time.
        currentPosition = position;
        return fragments.get(position);
    }


    @Override
    public int getCount() {
        // A null list reports zero pages instead of throwing.
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public long getItemId(int position) {
        return baseItemId + position;
    }

    protected BaseFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments){
        super(fm);
        this.fragments = fragments;
    }
}
