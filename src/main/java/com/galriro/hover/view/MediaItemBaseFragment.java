/*
 * Shows a three-column staggered grid of media tiles and turns taps into starting or cancelling
 * downloads, and long presses into multi-select. A tap on an idle tile first checks that the
 * controller is connected. Remote fragments then make sure a local media record exists, and for
 * videos they check off the main thread whether the clip's resolution passes the AVC support check
 * before they launch a download. Other fragments launch the download directly. Selection mode is
 * state shared by the tile listeners, the activity's top-bar buttons and back handling, and it is
 * switched through setSelectionMode. The adapter is bound to the download service from onStart to
 * onStop, and a receiver registered in onViewCreated reports finished downloads to it.
 */
package com.galriro.hover.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.tutorial.ViewSlideAnimator;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download.DownloadTask;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.filter.view.VideoDownloadCompletedBroadcastReceiver;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadLauncher;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.ui.GridItemBase;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.impl.LocalMediaFragment;
import com.galriro.hover.view.impl.RemoteMediaFragment;
import com.galriro.core.util.CodecSupport;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Subclasses supply the adapter through createAdapter and the empty-state text through
 * getEmptyTextResId. The listeners below are handed to that adapter in initAdapter.
 */
public abstract class MediaItemBaseFragment extends AbstractBaseFragment {

    private static final String TAG = MediaItemBaseFragment.class.getSimpleName();

    private View rootView;

    protected RecyclerView recyclerView;
    protected BaseMediaItemAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    // selection mode containers
    protected RelativeLayout albumOperationsLayout;
    /**
     * Found in the hosting activity's layout, not in this fragment's view, so the activity must
     * provide it.
     */
    protected RelativeLayout chooseInfoLayout;

    // selection controls
    protected TextView selectionInfoText;
    protected TextView selectAllButton;
    protected View cancelSelectionButton;
    /**
     * Lives in this fragment's own view and is shown or removed through setAbortDownloadVisible.
     */
    protected View abortDownloadButton;
    protected ImageView shareButton;
    protected ImageView deleteButton;

    private FrameLayout emptyLayout;
    private TextView emptyText;

    // receive completed broadcast
    private VideoDownloadCompletedBroadcastReceiver downloadCompletedReceiver;

    /**
     * Set by updateSelectionInfo whenever the selected count equals the item count. It decides
     * whether the select-all button selects or clears.
     */
    private boolean allSelected = false;

    /**
     * Written in this class only by setSelectionMode. The tile click listener reads it to choose
     * between toggling a tile and handling its download.
     */
    protected boolean selectionMode = false;

    /**
     * Called once per onViewCreated through initAdapter, so each new view gets a new adapter.
     */
    public abstract BaseMediaItemAdapter createAdapter();

    // on child view click
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter must store each tile's position as an Integer tag, because this cast
            // needs one.
            int position = (int) view.getTag();
            if (selectionMode) {
                adapter.toggleSelection(position);
                updateSelectionInfo();
            } else {
                // A null item makes the tap do nothing.
                DownloadTask task = adapter.getMediaItem(position);
                if (task != null) {
                    // Idle tiles start a download and downloading tiles cancel theirs. Any other
                    // state gets no action here.
                    if (task.isIdle()) {
                        HoverController hoverController = HoverController.getInstance(BaseApplication.getAppContext());
                        // Without a connection, the user is offered the system Wi-Fi settings
                        // instead.
                        if (hoverController.isConnected()) {
                            if (MediaItemBaseFragment.this instanceof RemoteMediaFragment) {
                                long[] ids = new long[1];
                                // A negative id means no local record exists yet. The one-element
                                // array lets the lambdas below see an id assigned later, since a
                                // captured local variable must be effectively final.
                                ids[0] = MediaRecords.findMediaId(task.getFileKey());
                                if (task.isVideo()) {
                                    // The tile is marked busy before the asynchronous check, so
                                    // the user sees the tap take effect at once.
                                    task.setState(1);
                                    ((GridItemBase) view).setState(task.getState());
                                    if (ids[0] < 0) {
                                        Logger.log(TAG, "本地无视频索引缩略图");
                                        // Creates the missing video record and replaces the
                                        // negative id with the new record's id.
                                        ids[0] = MediaRecords.insertVideo(task.getFileKey(),
                                                task.getRetryCount(),
                                                task.getExpiresAt(),
                                                task.getPriority(),
                                                task.getTotal(),
                                                System.currentTimeMillis(),
                                                task.getOffset(),
                                                0);

                                        // The resolution check runs off the main thread and the
                                        // result is handled on the main thread, where the dialog
                                        // and adapter calls need to be. Errors reset the tile to
                                        // state 0 so it can be tapped again.
                                        SessionRepository.fetchMediaInfo(task.getSourceName())
                                                .map(new Function<DbAlbumMedia, Boolean>() {
                                                    @Override
                                                    public Boolean apply(DbAlbumMedia media) throws Exception {
                                                        // The parsed width and height are tested at 30
                                                        // frames per second.
                                                        int[] resolution = MediaUtils.parseResolution(media.getResolution());
                                                        return CodecSupport.isAvcSupported(resolution[0], resolution[1], 30.0F);
                                                    }
                                                })
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe((supported) -> {
                                                    Log.d(TAG, "support4KVideo: " + supported);
                                                    // On failure the tile returns to idle, is redrawn
                                                    // and the user is told why.
                                                    if (!supported) {
                                                        task.setState(0);
                                                        adapter.notifyItemChanged(position);
                                                        showNotSupport4kDialog();
                                                    } else {
                                                        // The record id is stored on the task and also
                                                        // passed as the first launcher argument.
                                                        task.setSize(ids[0]);
                                                        // When no record existed, this path uses the
                                                        // thumbnail URL, the app cache directory and the
                                                        // file key. The branch below instead fetches the
                                                        // source URL through the adapter's download service.
                                                        DownloadLauncher.startDownload(getContext(),
                                                                ids[0],
                                                                task.getTotal(),
                                                                task.getRemoteThumbnailUrl(),
                                                                DownloadTask.getAppCacheDir(),
                                                                task.getFileKey(),
                                                                task.getType(),
                                                                true);
                                                        // Polling starts only after a launch, so tile
                                                        // progress follows the new download.
                                                        adapter.startProgressPolling();
                                                    }
                                                }, (throwable) -> {
                                                    throwable.printStackTrace();
                                                    task.setState(0);
                                                    adapter.notifyItemChanged(position);
                                                });
                                    } else {
                                        Logger.log(TAG, "本地有视频索引缩略图");

                                        // Runs the same resolution check as the branch above. Only
                                        // the launch call differs.
                                        SessionRepository.fetchMediaInfo(task.getSourceName())
                                                .map(new Function<DbAlbumMedia, Boolean>() {
                                                    @Override
                                                    public Boolean apply(DbAlbumMedia media) throws Exception {
                                                        int[] resolution = MediaUtils.parseResolution(media.getResolution());
                                                        return CodecSupport.isAvcSupported(resolution[0], resolution[1], 30.0F);
                                                    }
                                                })
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe((supported) -> {
                                                    Log.d(TAG, "support4KVideo: " + supported);
                                                    if (!supported) {
                                                        task.setState(0);
                                                        adapter.notifyItemChanged(position);
                                                        showNotSupport4kDialog();
                                                    } else {
                                                        task.setSize(ids[0]);
                                                        DownloadLauncher.downloadSource(getContext(),
                                                                ids[0],
                                                                task.getTotal(),
                                                                task.getRemoteUrl(),
                                                                DownloadTask.getCacheDir(),
                                                                task.getSourceName(),
                                                                task.getType(),
                                                                adapter.getDownloadService());
                                                        adapter.startProgressPolling();
                                                    }
                                                }, (throwable) -> {
                                                    throwable.printStackTrace();
                                                    task.setState(0);
                                                    adapter.notifyItemChanged(position);
                                                });


                                    }
                                } else {
                                    // Photos skip the codec check and launch synchronously once a
                                    // record id exists.
                                    task.setState(1);
                                    ((GridItemBase) view).setState(task.getState());
                                    if (ids[0] < 0) {
                                        Logger.log(TAG, "下载飞机上的图片");
                                        // Creates the missing photo record under the file name and
                                        // returns its id.
                                        ids[0] = MediaRecords.insertPhoto(task.getFileName(),
                                                task.getRetryCount(),
                                                task.getExpiresAt(),
                                                task.getPriority(),
                                                task.getTotal(),
                                                System.currentTimeMillis(),
                                                task.getOffset());
                                    }

                                    task.setSize(ids[0]);
                                    DownloadLauncher.downloadSource(getContext(),
                                            ids[0],
                                            task.getTotal(),
                                            task.getRemoteUrl(),
                                            DownloadTask.getCacheDir(),
                                            task.getSourceName(),
                                            task.getType(),
                                            adapter.getDownloadService());
                                    adapter.startProgressPolling();
                                }
                            } else {
                                // Non-remote fragments do no record lookup. They pass
                                // task.getSize() where the remote branches pass the record id.
                                task.setState(1);
                                ((GridItemBase) view).setState(task.getState());
                                Logger.log(TAG, "本地相册: DownloadUtils.downloadSource");
                                DownloadLauncher.downloadSource(getContext(),
                                        task.getSize(),
                                        task.getTotal(),
                                        task.getRemoteUrl(),
                                        DownloadTask.getCacheDir(),
                                        task.getSourceName(),
                                        task.getType(),
                                        adapter.getDownloadService());
                                adapter.startProgressPolling();
                            }
                        } else {
                            // Confirming opens the system Wi-Fi settings, and cancelling does
                            // nothing.
                            new AlertHelper().showConfirmDialog(getContext(), getString(R.string.connect_hover_to_download), null, null, new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    startActivity(wifiSettingsIntent);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    } else if (task.isDownloading()) {
                        // Both the thumbnail and the source URL are cancelled, which covers
                        // whichever of the two launch paths started the task.
                        adapter.getDownloadService().cancelTask(task.getRemoteThumbnailUrl());
                        adapter.getDownloadService().cancelTask(task.getRemoteUrl());
                    } else {
                        if (MediaItemBaseFragment.this instanceof LocalMediaFragment) {
                        }
                    }
                }
            }
        }
    };
    /**
     * Enters selection mode if needed, which clears any previous selection, so the pressed tile
     * ends up as the only one selected. Returning true consumes the press.
     */
    protected View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // init selection mode
            int position = (int) view.getTag();
            if (!selectionMode) {
                setSelectionMode(true);
            }
            adapter.toggleSelection(position);
            updateSelectionInfo();
            return true;
        }
    };
    protected View.OnClickListener selectionActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Example: with 10 items and all 10 selected, allSelected is true, so this clears them
            // all. A full redraw follows because every tile's checked state may change.
            if (view.getId() == selectAllButton.getId()) {
                boolean selectAll = false;
                if (!allSelected) {
                    selectAll = true;
                }
                adapter.selectAll(selectAll);
                updateSelectionInfo();
                adapter.notifyDataSetChanged();
            } else if (view.getId() == cancelSelectionButton.getId()) {
                // leave selection mode
                adapter.selectAll(false);
                // Hides the selection bar and clears the selection. allSelected is reset so the
                // next entry starts in select-all form.
                setSelectionMode(false);
                allSelected = false;
            }
        }
    };

    /**
     * The string resource shown by updateEmptyView when the grid has no items.
     */
    protected abstract int getEmptyTextResId();

    /**
     * Asks for confirmation and then pauses every download. Unlike canGoBack, it does not close
     * the activity.
     */
    protected View.OnClickListener abortDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showConfirmDialog(getContext(), getString(R.string.btn_abort_all_download_confirm), getString(R.string.btn_abort_yes), getString(R.string.btn_abort_no), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    Log.d(TAG, "cancelALL");
                    adapter.pauseDownloads();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_grid, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Three vertical columns. Tiles can differ in height without leaving row gaps.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // init layout
        albumOperationsLayout = (RelativeLayout) view.findViewById(R.id.container_album_operations);
        // Both bars start disabled. ViewSlideAnimator swaps them when selection mode changes.
        albumOperationsLayout.setEnabled(false);
        shareButton = (ImageView) view.findViewById(R.id.btn_album_share);
        deleteButton = (ImageView) view.findViewById(R.id.btn_album_delete);

        emptyLayout = (FrameLayout) view.findViewById(R.id.empty_fl);
        emptyText = (TextView) view.findViewById(R.id.tvTextEmpty);

        // init top action bar
        chooseInfoLayout = (RelativeLayout) getActivity().findViewById(R.id.container_choose_info);
        // The activity must already contain these views, or the lookups return null and the calls
        // below fail.
        chooseInfoLayout.setEnabled(false);
        selectAllButton = (TextView) getActivity().findViewById(R.id.btn_album_select_all);
        cancelSelectionButton = getActivity().findViewById(R.id.btn_album_cancel);
        abortDownloadButton = view.findViewById(R.id.btn_abort_download);
        selectionInfoText = (TextView) getActivity().findViewById(R.id.text_selection_info);
        selectionInfoText.getPaint().setFakeBoldText(true);


        // init behaviors
        selectAllButton.setOnClickListener(selectionActionListener);
        cancelSelectionButton.setOnClickListener(selectionActionListener);
        abortDownloadButton.setOnClickListener(abortDownloadListener);

        // init adapter
        initAdapter();
        // View type 0 may keep up to 15 recycled tiles and type 1 up to 80.
        recyclerView.setBackgroundColor(getResources().getColor(R.color.whole_black));
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 15);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 80);

        // Registered here; a receiver from an earlier view is unregistered first and the last one
        // in onDestroy. The receiver reports completions to the adapter.
        if (downloadCompletedReceiver != null) {
            getContext().unregisterReceiver(downloadCompletedReceiver);
        }
        // The receiver is built with the adapter just created, so completions reach the current
        // grid.
        downloadCompletedReceiver = new VideoDownloadCompletedBroadcastReceiver(adapter);
        IntentFilter filter = new IntentFilter("android.intent.action.VIDEO_DOWNLOAD_COMPLETED");
        getContext().registerReceiver(downloadCompletedReceiver, filter);
    }

    /**
     * Listeners are set before the adapter is attached, so the first bound tiles already respond.
     */
    protected void initAdapter() {
        adapter = createAdapter();
        adapter.setItemListeners(itemClickListener, itemLongClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Informational only, because the callback does nothing. The tile has already been reset to
     * idle by the caller.
     */
    private void showNotSupport4kDialog() {
        DialogUtils.showMessageDialog(getActivity(),
                getString(R.string.phone_not_support_4k_video),
                getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {
                    }
                }).show();
    }

    public void setAbortDownloadVisible(boolean visible) {
        // GONE also removes the button's space from the layout.
        abortDownloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: 3 of 10 selected gives text formatted with 3, the select-all label, delete enabled
     * and share enabled. With 7 selected, share is disabled because it allows at most 6. With 0
     * items and 0 selected, the counts are equal, so the deselect label shows.
     */
    protected void updateSelectionInfo() {
        int selectCount = adapter.getSelectedCount();
        String text = String.format(getResources().getString(R.string.select_info_xliff), selectCount);
        selectionInfoText.setText(text);

        if (adapter.getSelectedCount() == adapter.getMediaItemCount()) {
            allSelected = true;
            selectAllButton.setText(getActivity().getString(R.string.album_top_bar_deselect));
        } else {
            allSelected = false;
            selectAllButton.setText(getActivity().getString(R.string.album_top_bar_select_all));
        }

        deleteButton.setEnabled(selectCount > 0);
        shareButton.setEnabled(selectCount > 0 && selectCount <= 6);
    }

    /**
     * Swaps the bars on every call, even when the mode does not change. It always clears the
     * selection first. Entering the mode vibrates for 100 ms and rebinds the top-bar listeners.
     * Tiles are refreshed whenever the previous mode was on. Pager swiping stays off while
     * selecting.
     */
    protected void setSelectionMode(boolean selectionMode) {
        ViewSlideAnimator.animateViewPair(chooseInfoLayout, albumOperationsLayout);

        adapter.selectAll(false);

        if (selectionMode) {
            CommonUtils.vibrate(getActivity(), 100);
            selectAllButton.setOnClickListener(selectionActionListener);
            cancelSelectionButton.setOnClickListener(selectionActionListener);
        }
        if (this.selectionMode) {
            adapter.refreshView();
        }
        this.selectionMode = selectionMode;
        AlbumViewPager.setScrollEnabled(!this.selectionMode);
    }

    @Override
    public boolean canGoBack() {
        boolean allowBack = true;
        if (null != adapter && adapter.isDownloading()) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showConfirmDialog(getContext(), getString(R.string.btn_abort_all_download_confirm), getString(R.string.btn_abort_yes), getString(R.string.btn_abort_no), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    Log.d(TAG, "cancelALL");
                    adapter.pauseDownloads();
                    getActivity().finish();
                }

                @Override
                public void onCancel() {

                }
            });
            allowBack = false;
        } else if (selectionMode) {
            setSelectionMode(false);
            allSelected = false;
            allowBack = false;
        }
        return allowBack;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh data
        adapter.refresh();
        adapter.notifyDataSetChanged();

        if (this instanceof LocalMediaFragment) {
            updateEmptyView(adapter.getMediaItemCount() == 0);
        }
    }

    /**
     * When shown, the text is taken from the subclass's getEmptyTextResId.
     */
    protected void updateEmptyView(boolean show) {
        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(getEmptyTextResId());
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with bindDownloadService in onStart, so each start is matched by one unbind.
        adapter.unbindDownloadService();
    }

    @Override
    public void onStart() {
        super.onStart();

        adapter.bindDownloadService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered by the most recent onViewCreated.
        getContext().unregisterReceiver(downloadCompletedReceiver);

    }
}
