/*
 * Supplies the remote media list with a DeviceMediaAdapter and gives album_no_image as its
 * empty-list text.
 */
package com.galriro.hover.view.impl;

import com.galriro.hover.R;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.adapter.DeviceMediaAdapter;

/**
 * The drone's photos on the storage screen.
 */
public class RemoteImageFragment extends RemoteMediaFragment {

    @Override
    public BaseMediaItemAdapter createAdapter() {
        // The adapter is built with the inherited layoutManager and this fragment.
        return new DeviceMediaAdapter(getActivity(), layoutManager, this);
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.album_no_image;
    }
}
