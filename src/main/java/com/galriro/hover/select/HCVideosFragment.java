/*
 * Fills the base grid with album rows of type 2, newest download first, and decides what a tap
 * does. With the "is_for_result" argument set, the tapped Media goes back as the host activity's
 * result and the activity finishes. Without it, the tap is reported to analytics and ScanActivity
 * opens with a one-item list.
 */
package com.galriro.hover.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.BaseApplication;

import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.scan.ScanActivity;

import java.util.ArrayList;
import java.util.List;

public class HCVideosFragment extends HCBaseFragment {
    /**
     * Read in onCreate after super.onCreate, which has already started the removal subscription.
     */
    private boolean forResult = false;

    /**
     * Keeping the flag in the arguments Bundle lets it survive fragment recreation, unlike a
     * constructor field.
     */
    public static HCVideosFragment newInstance(boolean forResult){
        Bundle args = new Bundle();
        args.putBoolean("is_for_result",forResult);
        HCVideosFragment fragment = new HCVideosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only when the fragment was built through newInstance.
        forResult = getArguments().getBoolean("is_for_result");
    }

    @Override
    protected MediaAdapter createAdapter() {
        return new MediaAdapter(getActivity());
    }

    @Override
    protected List<DbAlbumMedia> queryMedia() {
        return loadMedia();
    }

    @Override
    protected MediaAdapter.OnMediaClickListener createItemClickListener() {
        return new MediaAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(Media media) {
                if(forResult){
                    Intent intent = new Intent();
                    // This putExtra overload accepts Media only because Media is Parcelable or
                    // Serializable; the caller reads it under "selected_media".
                    intent.putExtra("selected_media",media);
                    getActivity().setResult(Activity.RESULT_OK,intent);
                    getActivity().finish();
                }else {
                    ArrayList<Media> medias = new ArrayList<>();
                    medias.add(media);
                    markSelected(media);
                    ScanActivity.startForMedias(getActivity(), 0L, medias);
                }
            }
        };
    }

    private List<DbAlbumMedia> loadMedia() {
        DbAlbumMediaDao albumMediaDao = BaseApplication.getAppComponent().getDaoSession().getAlbumMediaDao();

        List<DbAlbumMedia> albumMedias = albumMediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.type.eq(2))
                .orderDesc(DbAlbumMediaDao.Properties.downloadTime)
                .build()
                .forCurrentThread()
                .list();

        if (albumMedias == null || albumMedias.isEmpty()) {
            return new ArrayList<>();
        }
        return albumMedias;
    }

    /**
     * remote is true when no full file is stored locally.
     */
    private void markSelected(Media media){
        boolean remote = !media.hasFullFile();
        HoverAnalytics.getInstance(getActivity()).onVideoSelected(remote);
    }
}
