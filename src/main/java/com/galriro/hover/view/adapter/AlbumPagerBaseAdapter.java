/*
 * Base for fragment pagers that record each page fragment they create in an array, so callers can
 * fetch a built page's fragment by its index.
 */
package com.galriro.hover.view.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galriro.hover.view.AbstractBaseFragment;

public abstract class AlbumPagerBaseAdapter extends FragmentPagerAdapter {

    /**
     * Subclasses allocate this array and fill a slot when they create that page; a slot stays null
     * until then.
     */
    protected AbstractBaseFragment[] fragments;

    public AlbumPagerBaseAdapter(FragmentManager fm) {
        super(fm);
    }

    public AbstractBaseFragment getFragment(int index) {
        return fragments[index];
    }
}
