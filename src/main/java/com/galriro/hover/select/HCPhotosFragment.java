/*
 * Fills the base grid with album rows of type 1, newest download first. No click listener is
 * given, so tapping a cell does nothing.
 */
package com.galriro.hover.select;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class HCPhotosFragment extends HCBaseFragment {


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
        return null;
    }

    private List<DbAlbumMedia> loadMedia() {
        // Runs on the io thread via HCBaseFragment.loadMedia, which is why the query is bound with
        // forCurrentThread.
        DbAlbumMediaDao albumMediaDao = BaseApplication.getAppComponent().getDaoSession().getAlbumMediaDao();

        List<DbAlbumMedia> albumMedias = albumMediaDao.queryBuilder().where(DbAlbumMediaDao.Properties.type.eq(1))
                .orderDesc(DbAlbumMediaDao.Properties.downloadTime)
                .build()
                .forCurrentThread()
                .list();

        // A null or empty result becomes an empty list, so the base stream emits no items.
        if (albumMedias == null || albumMedias.isEmpty()) {
            return new ArrayList<>();
        }
        return albumMedias;
    }
}
