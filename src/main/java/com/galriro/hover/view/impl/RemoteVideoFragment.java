/*
 * Supplies the remote media list with a HoverMediaAdapter and gives album_no_video as its
 * empty-list text.
 */
package com.galriro.hover.view.impl;

import com.galriro.hover.R;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.adapter.HoverMediaAdapter;

/**
 * The drone's videos on the storage screen.
 */
public class RemoteVideoFragment extends RemoteMediaFragment {

    @Override
    public BaseMediaItemAdapter createAdapter() {
        // The adapter is built with the inherited layoutManager and this fragment.
        return new HoverMediaAdapter(getActivity(), layoutManager, this);
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.album_no_video;
    }
}
