/*
 * Three-tab pager for the memory settings screen: a memory page, remote photos and remote videos.
 * getItem creates each page's fragment and records it in the shared fragments array at its
 * position. setMediaList then pushes the album media list into whichever pages exist. getPageTitle
 * labels the same three positions in the same order.
 */
package com.galriro.hover.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.view.AbstractBaseFragment;
import com.galriro.hover.view.fragments.MemoryFragment;
import com.galriro.hover.view.impl.RemoteImageFragment;
import com.galriro.hover.view.impl.RemoteMediaFragment;
import com.galriro.hover.view.impl.RemoteVideoFragment;

import java.util.List;

public class MemorySettingAdapter extends AlbumPagerBaseAdapter {

    public MemorySettingAdapter(FragmentManager fm) {
        super(fm);
        // Sized to match getCount, so every position from getItem has a slot.
        this.fragments = new AbstractBaseFragment[3];
    }

    public void setMediaList(List<DbAlbumMedia> mediaList) {
        // Only fragments that getItem has already created are reached, because null slots fail
        // both instanceof tests. A page built later does not receive the list from this call.
        for (AbstractBaseFragment fragment : fragments) {
            if (fragment instanceof RemoteMediaFragment) {
                ((RemoteMediaFragment) fragment).setMediaList(mediaList);
            }
            // A null list is still passed on to RemoteMediaFragment pages, but the memory page is
            // only updated when the list is not null, since it needs the count.
            if (fragment instanceof MemoryFragment && mediaList != null) {
                ((MemoryFragment) fragment).setFormatEnabled(mediaList.size());
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions here must match the titles in getPageTitle. Any other position returns null.
        switch (position) {
            case 0:
                fragment = new MemoryFragment();
                fragments[0] = (AbstractBaseFragment) fragment;
                break;
            case 1:
                fragment = new RemoteImageFragment();
                fragments[1] = (AbstractBaseFragment) fragment;
                break;
            case 2:
                fragment = new RemoteVideoFragment();
                fragments[2] = (AbstractBaseFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each title is read from the application context's resources, and a position outside 0 to
        // 2 returns null.
        String title = null;
        switch (position) {
            case 0:
                title = BaseApplication.getAppContext().getResources().getString(R.string.setting_memory_tab_memory);
                break;
            case 1:
                title = BaseApplication.getAppContext().getResources().getString(R.string.photos);
                break;
            case 2:
                title = BaseApplication.getAppContext().getResources().getString(R.string.videos);
                break;
        }
        return title;
    }
}
