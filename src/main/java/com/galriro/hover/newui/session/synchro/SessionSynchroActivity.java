/*
 * Shows one recorded session as a media grid, downloads and combines its clips through a
 * presenter, and keeps a ready/total counter in the title bar. onCreate reads the scene and
 * session ids, builds the grid adapter with a headless scene fragment, creates the presenter,
 * subscribes to app-wide media and message events, and then asks for storage permission.
 * presenter.run() starts only once permission is granted and the adapter reports its views ready.
 * The presenter reports back through the SynchroView methods, most of which post their work to the
 * UI thread. readyCount and totalCount are changed by events, presenter callbacks and deletion,
 * and updateCounter redraws the title and hides the abort button once nothing is outstanding.
 */
package com.galriro.hover.newui.session.synchro;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zz.combine.view.MediaGridItem;
import com.zz.combine.view.MediaGridView;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxActivity;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.uiview.statusbar.StatusBarStyler;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.newui.session.sc.custom.ScTestFragment;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.select.HCMediasSelectActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click handler for its own buttons and as the view half of SessionSynchroContract, so
 * the presenter calls back into it directly.
 */
public class SessionSynchroActivity extends RxActivity
                implements View.OnClickListener, SessionSynchroContract.SynchroView {

    private static final String TAG = "SessionSynchroActivity";

    private ImageView closeButton;
    private TextView titleView;
    private View loadingLayout;
    private View loadingIcon;
    private RecyclerView recyclerView;
    private SessionSynchroAdapter adapter;
    private Button abortButton;
    private View multiDeleteLayout;

    private SessionSynchroContract.SynchroPresenter presenter;

    /**
     * Read from the intent and defaults to true. It picks the status bar styling, the close icon,
     * and whether closing finishes the activity or launches HomeActivity.
     */
    private boolean fromHome = true;
    /**
     * Both ids are -1 when the intent lacks them. They go to the adapter, the scene fragment and
     * the presenter, and are stamped onto every combined video.
     */
    private int sceneId;
    private long sessionId;

    /**
     * These two counters form the "ready/total" title. Added or deleted media move both by the
     * same amount, so a 2/5 screen becomes 3/6 after one more finished item arrives.
     */
    private int totalCount = 0;
    private int readyCount = 0;
    private Animation loadingRotation;
    /**
     * Each of these dialogs is built on first use and reused afterwards. Callers show it only when
     * it is not already showing, so repeated events never stack copies.
     */
    private ConfirmDialog downloadFailDialog;
    private ConfirmDialog loadErrorDialog;
    private ConfirmDialog connectFailDialog;
    private ConfirmDialog tipsDialog;

    /**
     * Counts videos the presenter has finished combining. pendingCount subtracts it from the
     * presenter's total for analytics.
     */
    private int combinedCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_session_list);

        // The order matters: initViews needs fromHome and the ids, and the presenter needs the
        // activity in place. Permission is requested last because its grant path uses both the
        // adapter and the presenter.
        readIntent();
        initViews();
        initPresenter();
        subscribeEvents();
        requestStoragePermission();
    }

    private void subscribeEvents() {
        // New media events are mapped to album items, and items that map to null are dropped.
        // SCVideo instances go through prependVideo. Either way both counters rise by one, because
        // the item arrives already complete.
        Disposable mediaAdded = MediaEvents.asObservable().observeOn(AndroidSchedulers.mainThread())
                .map(MediaFactory::asAlbumInterface)
                .filter(media -> media != null)
                .subscribe(media -> {
                    if(adapter != null) {
                        if(media instanceof SCVideo)
                            adapter.prependVideo((SCVideo) media);
                        else
                            adapter.prependMedia(media);
                        adjustCounts(1);
                    }
                });
        getDisposables().add(mediaAdded);

        // Long events carry the id of a deleted media item. removeMediaById returns null when the
        // grid does not hold that id, and then nothing changes. An unfinished video was never
        // counted as ready, so only the total drops; any other item lowers both counters.
        Disposable mediaDeleted = AppEvents.observeLong().observeOn(AndroidSchedulers.mainThread()).subscribe(id -> {
            if(adapter != null) {
                Media media = adapter.removeMediaById(id);
                if(media != null) {
                    if(media.isVideo() && !media.isDownloadComplete())
                        onMediaMissing();
                    else
                        adjustCounts(-1);
                }
            }
        });
        getDisposables().add(mediaDeleted);

        // download and connection problems are reported as event strings
        Disposable messageEvents = AppEvents.observeString().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
            @Override
            public void accept(String type) throws Exception {
                // Strings not listed here are ignored. The USB-connection event is shown as tip
                // code 2.
                switch (type) {
                    case "hover_connect_fail":
                        showConnectFailed();
                        break;
                    case "hover_connect_usb":
                        showTip(2);
                        break;
                    case "storage_error":
                        showStorageError();
                        break;
                    case "file_not_exist":
                        showFileNotExist();
                        break;
                    case "showDownloadFail":
                        showDownloadFailed();
                        break;
                }
            }
        });
        getDisposables().add(messageEvents);
    }

    private void readIntent() {
        Intent intent = getIntent();
        fromHome = intent.getBooleanExtra("intent_is_from_home", true);

        sceneId = intent.getIntExtra("intent_scene_id", -1);
        sessionId = intent.getLongExtra("intent_session_id", -1);
    }

    private void initViews() {
        // From home, the status bar becomes black with alpha 50. Otherwise the root view gets a
        // solid black background instead.
        if(fromHome) {
            StatusBarStyler.getInstance().setAlpha(50).setColor(Color.BLACK).apply(this);
        } else {
            View root = findViewById(R.id.fl_root);
            root.setBackgroundColor(getResources().getColor(R.color.whole_black));
        }

        closeButton = (ImageView) findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);

        abortButton = (Button) findViewById(R.id.btn_abort);
        abortButton.setOnClickListener(this);

        updateCloseIcon();

        findViewById(R.id.floating_btn).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        // Three columns. Position 0 spans all three, so item 0 fills the first row and items 1 to
        // 3 share the second row.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        // the first item spans the whole row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(manager);

        // The adapter receives the fragment built for the same scene and session, and is created
        // before the listeners below are attached to it.
        adapter = new SessionSynchroAdapter(this, sceneId, sessionId,
                createSceneFragment(sceneId, sessionId));
        adapter.setDownloadListener(new SessionSynchroAdapter.DownloadActionListener() {
            @Override
            public void onDownloadComplete() {
                // Every completed download moves the ready count up by one.
                onMediaReady();
            }

            @Override
            public void onDownloadError() {
            }

            @Override
            public void onMediaNotSupported() {
                showError(getString(R.string.phone_not_support_4k_video));
            }
        });
        recyclerView.setAdapter(adapter);

        // A linear interpolator keeps the loading spinner turning at a constant speed.
        // showLoading2 starts and clears this animation.
        loadingRotation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        loadingRotation.setInterpolator(lin);

        loadingLayout = findViewById(R.id.rl_loading);
        loadingIcon = findViewById(R.id.loading_animation);

        multiDeleteLayout = findViewById(R.id.layout_session_multi_delete);

        findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        adapter.setSelectStartListener(new SessionSynchroAdapter.SelectStartListener() {
            @Override
            public void onSelectStart() {
                Log.d(TAG, "onItemLongClick: ");
                // The long press enters multi-select only if it is not already active. It vibrates
                // for 100 ms and shows a count of 1 for the pressed item. The title keeps showing
                // the selection count until cancelMultiSelect restores the counter.
                if(!adapter.isMultiSelectActive()) {
                    CommonUtils.vibrate(SessionSynchroActivity.this, 100);
                    adapter.setMultiSelectActive(true);
                    setMultiDeleteVisible(true);
                    showSelectedCount(1);
                }
            }
        });

        adapter.setSelectionListener(new SessionSynchroAdapter.SelectionCountListener() {
            @Override
            public void onSelectionCountChanged(int count) {
                showSelectedCount(count);
            }
        });
    }

    /**
     * Wraps the scene type and the session id (passed as the timestamp) in a single pair. The
     * fragment is added with no container and a null tag and committed right away, then returned
     * so the adapter can hold it.
     */
    private ScTestFragment createSceneFragment(int sceneId, long timestamp) {
        List<SceneSessionPair> pairs = new ArrayList<>();

        SceneSessionPair pair = new SceneSessionPair();
        pair.sceneType = sceneId;
        pair.timestamp = timestamp;

        pairs.add(pair);

        ScTestFragment fragment = ScTestFragment.newInstance(pairs);
        getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        return fragment;
    }

    private void initPresenter() {
        presenter = new SessionSynchroPresenter(this, this, sceneId, sessionId);
    }

    /**
     * RxPermissions emits a single true only if both storage permissions are granted. On denial
     * the dialog's onConfirm does nothing, while onCancel opens this app's system details page so
     * the user can grant access there.
     */
    private void requestStoragePermission() {
        RxPermissions rxP = new RxPermissions(this);
        rxP.request(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    prepareDownload();
                } else {
                    DialogUtils.showConfirmDialog(SessionSynchroActivity.this,
                            getString(R.string.external_storage_permission_apply_msg),
                            getString(R.string.camera_permission_apply_msg_cancel),
                            getString(R.string.camera_permission_apply_msg_confirm),
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Relies on the adapter and presenter created in onCreate, so it must run after initViews and
     * initPresenter.
     */
    private void prepareDownload() {
        // The presenter's run() starts only after storage permission was granted and the adapter
        // reports its views ready. The listener is cleared after the first run, so later ready
        // callbacks do not start it again.
        adapter.setReadyListener(new SessionSynchroAdapter.ViewReadyListener() {
            @Override
            public void onReady() {
                // The empty emission hops from a computation thread back to the main thread. As a
                // result, run() executes in a later main-thread message rather than inside the
                // adapter's onReady call.
                Observable.just("")
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        presenter.run();
                        adapter.setReadyListener(null);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with pauseTasks in onPause, so the presenter's work follows the screen's
        // visibility.
        presenter.resumeTasks();
    }

    @Override
    public void refreshGrid() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getGridItemCount() {
        // Returns 0 while the adapter has no grid yet.
        return adapter.getMediaGrid() != null ? adapter.getMediaGrid().getItems().size() : 0;
    }

    /**
     * Lowers only the total, because a missing item was never ready. For example, 3/5 becomes 3/4.
     * The update is posted to the UI thread so callers on any thread can use it.
     */
    public void onMediaMissing() {
        Log.d(TAG, "missOneMedia() called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                totalCount--;
                updateCounter(readyCount, totalCount);
            }
        });
    }

    @Override
    public void showSingleSession() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes true to updatePlaceholder for the single-session case, on the UI thread.
                adapter.updatePlaceholder(true);
            }
        });
    }

    @Override
    public void showCombineNotSupported() {
        Log.d(TAG, "showCombineNotSupport: ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.showNotSupported();
            }
        });
    }

    public void confirmDelete() {
        DialogUtils.showConfirmDialog(this, getString(R.string.album_delete_title),
                getString(R.string.delete), getString(R.string.btn_cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Deletion runs only after the user confirms; the cancel button leaves the
                        // selection as it is.
                        deleteSelected();
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    /**
     * Shows a message dialog whose single button only closes it.
     */
    public void showError(String errorMessage) {
        DialogUtils.showMessageDialog(this, errorMessage, getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
            @Override
            public void onAction() {

            }
        }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pauseTasks();
    }

    @Override
    public void accept(SessionSynchroContract.SynchroPresenter synchroPresenter) {

    }

    @Override
    public void setTotalCount(final int count) {
        totalCount = count;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCounter(readyCount, totalCount);
            }
        });
    }

    /**
     * Increments without switching threads. The call sites here are the download listener and
     * UI-thread runnables.
     */
    public void onMediaReady() {
        Log.d(TAG, "readyOneMedia() called");
        readyCount++;
        updateCounter(readyCount, totalCount);
    }

    private void updateCounter(int ready, int total) {
        // A negative ready count is shown as 0. The abort button hides when ready equals a nonzero
        // total (4/4 hides it, 0/0 does not), or when the adapter already holds totalCount items.
        titleView.setText(String.format(Locale.ENGLISH, "%d/%d", ready < 0 ? 0 : ready, total));
        if ((ready == total && total != 0) || (adapter != null &&
                                             total != 0 && adapter.getTotalCount() == totalCount))
            hideAbortButton();
    }

    /**
     * The home icon replaces the close icon when the screen was not opened from home, matching
     * onClick, which then launches HomeActivity.
     */
    public void updateCloseIcon() {
        if (fromHome) {
            closeButton.setImageResource(R.mipmap.ic_session_close);
        } else {
            closeButton.setImageResource(R.mipmap.ic_session_home);
        }
    }

    @Override
    public void showLoading2(final boolean show) {
        Log.d(TAG, "showLoading() called with: show = [" + show + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingIcon.startAnimation(loadingRotation);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    // Hiding acts only if the loading layout is visible. Repeated false calls
                    // therefore leave the grid and the animation alone.
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE );
                        loadingIcon.clearAnimation();
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void addMedia(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Adds the item without counting it as ready. The redraw can still hide the abort
                // button through the adapter-count check in updateCounter.
                adapter.prependMedia(media);
                updateCounter(readyCount, totalCount);
            }
        });
    }

    @Override
    public void addDownloadedMedia(final Media media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike addMedia, this counts the item as ready.
                adapter.prependMedia(media);
                onMediaReady();
            }
        });
    }

    /**
     * The dialog is built on the calling thread and shown on the UI thread. Confirming cancels the
     * presenter's tasks, reports pendingCount to analytics, and closes the screen when
     * leaveSession is true, which every caller here passes.
     */
    public void confirmAbort(final boolean leaveSession) {
        final ConfirmDialog dialog = DialogUtils.createConfirmDialog(this,
                getString(R.string.abort_downloading_warn),
                getString(R.string.yes), getString(R.string.cancel), null);
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                presenter.cancelTasks();

                HoverAnalytics.getInstance(BaseApplication.getAppContext())
                        .onShortVideoCanceled(pendingCount());

                if (leaveSession)
                    finish();
            }

            @Override
            public void onCancel() {
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    @Override
    public void hideAbortButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                abortButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showDownloadFailed() {
        // Not posted to the UI thread; the message-event path that calls it already observes on
        // the main thread.
        if(downloadFailDialog == null)
            downloadFailDialog = DialogUtils.showMessageDialog(this,
                    getResources().getString(R.string.tips_download_failed),
                    getString(R.string.session_download_retry),
                    new DialogUtils.SimpleCallback() {
                        @Override
                        public void onAction() {
                        }
                    });

        if(!downloadFailDialog.isShowing())
            downloadFailDialog.show();
    }

    @Override
    public void showLoadError() {
        if(loadErrorDialog == null)
            loadErrorDialog = DialogUtils.showMessageDialog(this,
                    getString(R.string.loading_data_error_tips),
                    getString(R.string.session_download_home),
                    new DialogUtils.SimpleCallback() {
                        @Override
                        public void onAction() {
                            // The button on the load-error dialog leaves for HomeActivity.
                            startActivity(new Intent(SessionSynchroActivity.this, HomeActivity.class));
                        }
                    });

        if(!loadErrorDialog.isShowing())
            loadErrorDialog.show();
    }

    @Override
    public void showConnectFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first button label is the cancel string and the second is the connect
                // string. onConfirm hides the spinner and redraws the grid, while onCancel opens
                // the system Wi-Fi settings.
                if (connectFailDialog == null) {
                    connectFailDialog =
                            DialogUtils.showConfirmDialog(SessionSynchroActivity.this,
                                    getString(R.string.download_failed_to_connect_tips),
                                    getResources().getString(R.string.cancel),
                                    getResources().getString(R.string.connect),
                                    new DialogUtils.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            showLoading2(false);
                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onCancel() {
                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    });
                }

                if (!connectFailDialog.isShowing())
                    connectFailDialog.show();
            }
        });
    }

    public void showFileNotExist() {
        // A new dialog is created on every call. Its button stops all downloads and redraws the
        // grid so each item shows its current state.
        DialogUtils.showMessageDialog(this, getString(R.string.download_file_not_exist),
                getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {
                        DownloadManager2.getInstance().stopAll();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).show();
    }

    public void showStorageError() {
        // Same flow as showFileNotExist, but for insufficient storage: a new dialog each time, and
        // its button stops all downloads and redraws the grid.
        DialogUtils.showMessageDialog(this, getString(R.string.download_fail_storage_insufficient),
                getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {
                        DownloadManager2.getInstance().stopAll();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).show();
    }

    @Override
    public void showTip(int type) {
        String tip = "";
        // Code 1 means high temperature, 2 USB connection and 3 low battery. Any other code leaves
        // the tip empty, and nothing is shown.
        switch (type) {
            case 2:
                tip = getString(R.string.download_tips_usb);
                break;
            case 1:
                tip = getString(R.string.alert_temperature_is_high_enter_later);
                break;
            case 3:
                tip = getString(R.string.download_tips_low_battery);
                break;
        }

        if (!TextUtils.isEmpty(tip)) {
            final String tips = tip;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tipsDialog == null) {
                        tipsDialog = DialogUtils.showMessageDialog(SessionSynchroActivity.this, tips,
                                getString(R.string.session_download_retry),
                                new DialogUtils.SimpleCallback() {
                                    @Override
                                    public void onAction() {
                                        // Retrying hides the spinner and redraws the grid.
                                        showLoading2(false);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                    if (!tipsDialog.isShowing()) {
                        tipsDialog.show();
                    }
                }
            });
        }
    }

    @Override
    public void onCombineStarted(final int index) {
        Log.i(TAG, "startCombine() called with: index = [" + index + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index selects a grid item directly, and that item starts its combine
                // display.
                adapter.getMediaGrid().getItem(index).startCombine();
            }
        });
    }

    @Override
    public void onThumbnailReady(final int id, final String path) {
        Log.d(TAG, "onCombineFirstVideoFragments() called with: id = [" + id + "], thumbnailPath = [" + path + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id is used as the grid item index for the thumbnail path.
                adapter.getMediaGrid().getItem(id).setThumbPath(path);
            }
        });
    }

    @Override
    public void onProgress(final int id, final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaGridView<Media> mediaGrid = adapter.getMediaGrid();
                MediaGridItem<Media> v = mediaGrid.getItem(id);
                // When no grid item exists for the id, every item's name and progress is logged
                // and the update is dropped.
                if(v == null) {
                    Log.d(TAG, "run: NPE  null " + mediaGrid.getItems().size());
                    for(MediaGridItem<Media> it : mediaGrid.getItems()) {
                        Log.d(TAG, "run: "+it.getName()+" , "+it.getProgress()+" , v = "+v);
                    }
                    return;
                }
                v.setProgress(progress);
            }
        });
    }

    @Override
    public void onVideoCombined(final int id, final Media media) {
        Log.d(TAG, "finishCombine() called with: id = [" + id + "], am = [" + media + "]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The combined video takes sceneId as its order and sessionId as its storage id
                // before it goes into the grid at the slot of the item it came from. Both the
                // ready count and combinedCount then rise by one.
                media.setOrder(sceneId);
                media.setStorageId(sessionId);
                adapter.getMediaGrid().getItem(id).markCombined();
                adapter.insertMediaAt(id, media);
                onMediaReady();
                combinedCount++;
            }
        });
    }

    @Override
    public void setLoading(final boolean loading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toggles only the grid's placeholder; the full-screen spinner is handled by
                // showLoading2.
                adapter.getMediaGrid().setPlaceholderVisible(loading);
            }
        });
    }

    @Override
    public void setFinished(final boolean finished) {
        // The grid's placeholder is shown only when finished is true, and the spinner is hidden
        // only when it is false.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!finished)
                    showLoading2(false);
                adapter.setPlaceholderVisible(finished);
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // Close first leaves multi-select if it is active. Otherwise it asks for
                // confirmation while work is pending, and if none is pending it finishes when
                // opened from home or launches HomeActivity otherwise.
                if(!cancelMultiSelect()) {
                    if (hasPendingDownloads())
                        confirmAbort(true);
                    else
                        if (fromHome)
                            finish();
                        else
                            startActivity(new Intent(this, HomeActivity.class));
                }
                break;
            case R.id.floating_btn:
                // Opens media selection for a new movie and sends analytics with the value 2.
                HCMediasSelectActivity.start(this);
                HoverAnalytics.getInstance(this)
                        .onClickCreateMovie(2);
                break;
            case R.id.btn_abort:
                confirmAbort(true);
                break;
        }
    }

    private boolean hasPendingDownloads() {
        // Work counts as pending if the shared download manager has an active task or the
        // presenter still has tasks.
        return DownloadManager2.getInstance().hasActiveTask() || presenter.hasPendingTasks();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one from confirmAbort, leaves with a slide-down exit
        // animation.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    protected void onDestroy() {
        // The presenter is cancelled, released and disposed before the activity is torn down, and
        // the storage check is started afterwards.
        presenter.cancelTasks();
        presenter.releaseResources();
        presenter.disposeResources();
        super.onDestroy();
        SCStorageHelper.checkStorageAsync();
    }

    @Override
    public void onBackPressed() {
        if(!cancelMultiSelect()) {
            if (hasPendingDownloads())
                confirmAbort(true);
            else
                super.onBackPressed();
        }
    }

    /**
     * Moves both counters by the same amount. With 2/5 and value 1 the title becomes 3/6; with
     * value -1 it becomes 1/4.
     */
    private void adjustCounts(int value) {
        readyCount += value;
        totalCount += value;
        updateCounter(readyCount, totalCount);
    }

    public int pendingCount() {
        // For example, a presenter total of 5 with 2 combined gives 3 pending.
        return presenter.getTotalCount() - combinedCount;
    }

    private void setMultiDeleteVisible(boolean visible) {
        multiDeleteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showSelectedCount(int actual) {
        // Formats the items_selected string resource with the count.
        String content = String.format(getResources()
                .getString(R.string.items_selected), actual);
        titleView.setText(content);
    }

    private void refreshCounter() {
        updateCounter(readyCount, totalCount);
    }

    /**
     * Returns true when multi-select was active and is now closed, so close and back stop there.
     * Leaving multi-select also puts the ready/total title back.
     */
    private boolean cancelMultiSelect() {
        if(adapter.isMultiSelectActive()) {
            setMultiDeleteVisible(false);
            adapter.setMultiSelectActive(false);
            refreshCounter();
            return true;
        }
        return false;
    }

    private void deleteSelected() {
        // The adapter deletes on an io thread and emits each removed item on the main thread, and
        // each one lowers both counters. The title is redrawn through cancelMultiSelect on
        // completion or error, and an emptied grid also deletes the whole session.
        adapter.deleteSelected()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Media>() {
                    @Override
                    public void accept(Media media) throws Exception {
                        readyCount--;
                        totalCount--;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "deleteSelected: ", throwable);
                        cancelMultiSelect();
                        if(adapter.getTotalCount() == 0)
                            MediaManager.deleteSession(sessionId);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        cancelMultiSelect();
                        if(adapter.getTotalCount() == 0)
                            MediaManager.deleteSession(sessionId);
                    }
                });
    }
}
