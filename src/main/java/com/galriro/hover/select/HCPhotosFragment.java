package com.galriro.hover.select;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.BaseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of type-1 album media, newest download first, with no click handling.
 */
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
        // A null listener makes MediaAdapter ignore clicks.
        return null;
    }

    private List<DbAlbumMedia> loadMedia() {
        DbAlbumMediaDao albumMediaDao = BaseApplication.getAppComponent().getDaoSession().getDbAlbumMediaDao();

        List<DbAlbumMedia> albumMedias = albumMediaDao.a(DbAlbumMediaDao.Properties.type.a(1))
                .b(DbAlbumMediaDao.Properties.downloadTime)
                .a()
                .b()
                .c();

        // An empty result becomes a new empty list, never null.
        if (albumMedias == null || albumMedias.isEmpty()) {
            return new ArrayList<>();
        }
        return albumMedias;
    }
}
