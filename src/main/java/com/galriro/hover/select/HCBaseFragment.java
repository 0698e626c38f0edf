/*
 * Shows album media in a four-column grid, while subclasses supply the adapter, the click listener
 * and the database query. In onCreate it subscribes to a stream of long ids from AppEvents, and
 * each id removes the matching item from the adapter. Once the view exists it builds the grid
 * first and then starts loading. Loading runs the query on an io thread, wraps each row as Media,
 * drops rows whose files fail the existence checks, and appends the rest to the adapter one at a
 * time on the main thread. Both subscriptions are added to getDisposables() from RxFragment.
 */
package com.galriro.hover.select;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.core.base.RxFragment;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.hover.R;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.download2.FileUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.List;

public abstract class HCBaseFragment extends RxFragment {

    /**
     * Created in initRecyclerView, so it stays null from onCreate until the view has been created.
     */
    protected MediaAdapter adapter;

    protected RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This subscription starts before any view or adapter exists, so ids that arrive earlier
        // are dropped by the null check in the consumer.
        observeMediaRemoval();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hc_videos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The grid and adapter must exist before loadMedia runs, because every emitted item goes
        // straight into adapter.addMedia.
        initRecyclerView(view);
        super.onViewCreated(view, savedInstanceState);
        loadMedia();
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Four columns matches HCMediaItem, which sizes each cell as a quarter of the screen
        // width.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        gridLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // The listener can be null, as in HCPhotosFragment; MediaAdapter checks for null on each
        // click.
        adapter.setClickListener(createItemClickListener());
    }

    protected abstract MediaAdapter createAdapter();

    protected abstract MediaAdapter.OnMediaClickListener createItemClickListener();

    private void loadMedia() {
        // The query sits inside map, so subscribeOn(Schedulers.io()) runs it off the main thread;
        // just(true) only triggers it once.
        Disposable disposable = Observable.just(true)
                .map(aBoolean -> {
                    return queryMedia();
                })
                .flatMap(new Function<List<DbAlbumMedia>, Observable<DbAlbumMedia>>() {
                    @Override
                    public Observable<DbAlbumMedia> apply(List<DbAlbumMedia> dbAlbumMedias) throws Exception {
                        return Observable.fromIterable(dbAlbumMedias);
                    }
                })
                .map((Function<DbAlbumMedia, Media>) MediaFactory::wrapAsAlbumInterface)
                // Keep media whose full file or existing preview file passes the path check
                .filter(new Predicate<Media>() {
                    @Override
                    public boolean test(Media media) throws Exception {
                        // The full video file is checked first. The preview path is checked only
                        // when there is no full file or that file is missing.
                        return (media.hasFullFile() && FileUtils.isExistingFile(media.getVideoPath())) || (new File(media.getPreviewPath()).exists() && FileUtils.isExistingFile(media.getPreviewPath()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(media -> {
                    // Each item triggers its own notifyItemInserted, so the grid fills one cell at
                    // a time in query order.
                    adapter.addMedia(media);
                });
        getDisposables().add(disposable);

    }

    /**
     * Called on the io thread, so implementations must not touch views; an empty list adds no
     * items.
     */
    protected abstract List<DbAlbumMedia> queryMedia();

    private void observeMediaRemoval() {
        // Each emitted long is compared with Media.getLocalId in MediaAdapter.removeMediaById.
        Disposable disposable = AppEvents.observeLong()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (adapter != null) {
                            adapter.removeMediaById(aLong);
                        }
                    }
                });
        getDisposables().add(disposable);
    }
}
