/*
 * Shows the media of one recorded session in a three-column grid with a full-width header, plus
 * multi-select deletion and download-error dialogs. onCreate reads the scene and session ids from
 * the intent, builds the adapter and presenter, and starts the presenter once the adapter reports
 * its views are ready. The presenter then calls back through the View2 methods to switch loading
 * on and off, fill the grid and raise dialogs. App-wide event streams add or remove grid items and
 * report download problems, and their subscriptions are handed to getDisposables(). The close
 * button and the back key first leave multi-select, and only then ask before abandoning active
 * downloads.
 */
package com.galriro.hover.newui.session.show;

import android.Manifest;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxActivity;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.uiview.statusbar.StatusBarStyler;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.newui.session.sc.custom.ScTestFragment;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.newui.session.synchro.SessionSynchroAdapter;
import com.galriro.hover.select.HCMediasSelectActivity;
import com.galriro.hover.view.BottomFloatingButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SessionShowActivity extends RxActivity implements View.OnClickListener, SessionShowContract.View2 {
    /**
     * Stays -1 when the intent has no session extra. It is passed to the adapter and the
     * presenter, and later to MediaManager.deleteSession once the grid is emptied.
     */
    private long sessionId;
    /**
     * Stays -1 without the extra. GroupSelfie and BirdsEye values make initViews lock the grid.
     */
    private int sceneId;
    private RecyclerView recyclerView;
    private SessionSynchroAdapter adapter;

    private SessionShowContract.Presenter presenter;
    private View loadingView;
    private Animation loadingAnimation;
    private View loadingAnimationView;
    private ImageView closeButton;
    private TextView titleView;
    /**
     * downloadFailDialog and connectDialog are built once and reused, so repeated events never
     * stack copies. tipsDialog is rebuilt for every tip.
     */
    private ConfirmDialog downloadFailDialog;
    private ConfirmDialog connectDialog;
    private ConfirmDialog tipsDialog;
    /**
     * Holds the date title from showMediaList so restoreTitle can bring it back after the
     * selection count has overwritten the title view.
     */
    private String title = "";
    private View multiDeleteLayout;
    private BottomFloatingButton floatingButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order of these calls matters. The ids must be read before initViews builds the
        // adapter from them, and the presenter must exist before reloadData's listener can call
        // presenter.run().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_session_list);
        readIntentExtras();
        initViews();
        initPresenter();
        reloadData();
        bindEvents();
        requestStoragePermission();
    }

    /**
     * Each call installs a fresh one-shot ready listener. A second call, as the permission result
     * makes, replaces one that has not fired yet; if it already fired, run() happens again only if
     * the adapter reports ready again.
     */
    private void reloadData() {
        adapter.setReadyListener(new SessionSynchroAdapter.ViewReadyListener() {
            @Override
            public void onReady() {
                // The emitted value is never used. The chain only moves presenter.run() to a later
                // main-thread callback instead of running it inside onReady.
                Observable.just("")
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                presenter.run();
                                // Cleared after the first call, so each registration triggers run()
                                // at most once.
                                adapter.setReadyListener(null);
                            }
                        });
            }
        });
    }

    /**
     * RxPermissions emits a single Boolean for both permissions, true only when both are granted.
     * A grant reloads the data, and a refusal explains why storage is needed.
     */
    private void requestStoragePermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {

                        if (granted) {

                            reloadData();
                        } else {

                            DialogUtils.showConfirmDialog(SessionShowActivity.this,
                                    getString(R.string.external_storage_permission_apply_msg),
                                    getString(R.string.camera_permission_apply_msg_cancel),
                                    getString(R.string.camera_permission_apply_msg_confirm),
                                    new DialogUtils.ConfirmCallback() {
                                        // Only onCancel acts. It opens the system details page for
                                        // this app, where the user can grant storage access by
                                        // hand; onConfirm does nothing.
                                        @Override
                                        public void onConfirm() {

                                        }

                                        @Override
                                        public void onCancel() {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(
                                                    Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                });
    }

    private void bindEvents() {
        // All three handlers observe on the main thread because they change the adapter or show
        // dialogs. Each Disposable is handed to getDisposables().add.
        Disposable mediaAdded = MediaEvents.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(media -> {
                    if (adapter != null) {
                        // SCVideo items take the video path; every other item is cast to Media and
                        // prepended as a plain media item.
                        if (media instanceof SCVideo) {
                            adapter.prependVideo((SCVideo) media);
                        } else {
                            adapter.prependMedia((Media) media);
                        }
                    }
                });
        getDisposables().add(mediaAdded);

        // Each id received removes the matching item from the grid, if the adapter exists.
        Disposable mediaDeleted = AppEvents.observeLong()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long id) throws Exception {
                        Log.d("SessionShowActivity", "accept() called with: id = [" + id + "]");
                        if (adapter != null) {
                            adapter.removeMediaById(id);
                        }
                    }
                });
        getDisposables().add(mediaDeleted);

        Disposable download = AppEvents.observeString()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Strings not listed here fall through and are ignored.
                        switch (s) {
                            case "showDownloadFail":
                                showDownloadFailedDialog();
                                break;
                            case "hover_connect_fail":
                                showConnectFailed();
                                break;
                            case "hover_connect_usb":
                                // State 2 selects the USB tip in showDownloadTipDialog.
                                showDownloadTipDialog(2);
                                break;
                            case "storage_error":
                                showStorageInsufficientDialog();
                                break;
                            case "file_not_exist":
                                showFileNotExistDialog();
                                break;
                        }
                    }
                });
        getDisposables().add(download);
    }

    /**
     * Both ids default to -1 when the extra is missing, and the adapter and presenter are given
     * that value unchanged.
     */
    private void readIntentExtras() {
        sceneId = getIntent().getIntExtra("intent_scene_id", -1);
        sessionId = getIntent().getLongExtra("intent_session_id", (long) -1);
        Log.d("SessionShowActivity", "getIntentData: " + sessionId);
    }

    private void initViews() {
        StatusBarStyler.getInstance().setAlpha(50).setColor(Color.BLACK).apply(this);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        titleView = findViewById(R.id.tv_title);
        setCloseIcon();
        floatingButton = findViewById(R.id.floating_btn);
        floatingButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(
                new GridLayoutManager(this, 3));
        // The headless fragment from addScTestFragment is handed to the adapter along with the
        // ids.
        adapter = new SessionSynchroAdapter(this, sceneId, sessionId,
                addScTestFragment(sceneId, sessionId));
        // Group selfie and bird's-eye scenes lock the grid; every other scene leaves it as built.
        if (sceneId == ShotMode.GroupSelfie.getValue() || sceneId == ShotMode.BirdsEye.getValue()) {
            adapter.lockGrid();
        }
        // This manager replaces the plain one set above, adding the header span rule.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // The first item is a header that spans the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For example, position 0 takes all 3 columns and fills its own row, while
                // positions 1, 2 and 3 take one column each and share the next row.
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        // A linear interpolator keeps the rotation speed constant, with no easing at the start or
        // end of each turn.
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        loadingAnimation.setInterpolator(linearInterpolator);
        loadingView = findViewById(R.id.rl_loading);
        loadingAnimationView = findViewById(R.id.loading_animation);

        multiDeleteLayout = findViewById(R.id.layout_session_multi_delete);
        findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteSelected();
            }
        });

        adapter.setSelectStartListener(new SessionSynchroAdapter.SelectStartListener() {
            @Override
            public void onSelectStart() {
                Log.d("SessionShowActivity", "onItemLongClick: ");
                // Guarded so that a long press while multi-select is already active neither
                // vibrates again nor resets the count to 1. The count starts at 1 because the
                // pressed item is the first one selected.
                if (!adapter.isMultiSelectActive()) {
                    CommonUtils.vibrate(SessionShowActivity.this, 100);
                    adapter.setMultiSelectActive(true);
                    setMultiSelectMode(true);
                    showSelectedCount(1);
                }
            }
        });
        adapter.setSelectionListener(new SessionSynchroAdapter.SelectionCountListener() {
            @Override
            public void onSelectionCountChanged(int selected) {
                showSelectedCount(selected);
            }
        });
        // Only a download error reacts, showing a message that the phone cannot play 4K video; the
        // other two callbacks do nothing.
        adapter.setDownloadListener(new SessionSynchroAdapter.DownloadActionListener() {

            @Override
            public void onDownloadComplete() {

            }

            @Override
            public void onMediaNotSupported() {

            }

            @Override
            public void onDownloadError() {
                showErrorDialog(getString(R.string.phone_not_support_4k_video));
            }
        });
        adapter.setMultiSelectEnabled(true);
    }

    // Adds a headless fragment for the scene/session and hands it to the adapter
    private ScTestFragment addScTestFragment(int sceneId, long sessionId) {
        List<SceneSessionPair> pairs = new ArrayList<>();
        SceneSessionPair pair = new SceneSessionPair();
        pair.sceneType = sceneId;
        pair.timestamp = sessionId;
        pairs.add(pair);
        ScTestFragment fragment = ScTestFragment.newInstance(pairs);
        // The fragment is added with no container and no tag, so it has no view. commit() only
        // schedules the transaction, so the fragment attaches after this method returns.
        getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        return fragment;
    }

    private void initPresenter() {
        // The ids are set here, before reloadData can trigger presenter.run().
        presenter = new SessionShowPresenter(this);
        presenter.setSceneId(sceneId);
        presenter.setSessionId(sessionId);
    }

    @Override
    public void refreshGrid() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletion runs only when the user confirms; cancelling keeps the selection as it is.
     */
    public void confirmDeleteSelected() {
        DialogUtils.showConfirmDialog(this, getString(R.string.album_delete_title), getString(R.string.delete), getString(R.string.btn_cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteSelected();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }

    /**
     * The single button's callback adds no action of its own.
     */
    public void showErrorDialog(String msg) {
        DialogUtils.showMessageDialog(this, msg, getString(R.string.session_download_retry), new DialogUtils.SimpleCallback() {
            @Override
            public void onAction() {

            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.pause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("SessionShowActivity", "onNewIntent() called with: intent = [" + intent + "]");
        super.onNewIntent(intent);
    }

    /**
     * The presenter is created and kept in initPresenter, so this callback stores nothing.
     */
    @Override
    public void accept(SessionShowContract.Presenter presenter) {

    }

    /**
     * The text is also saved in title, so restoreTitle can show it again after multi-select ends.
     */
    public void setTitleText(String text) {
        titleView.setText(text);
        title = text;
    }

    public void setCloseIcon() {
        closeButton.setImageResource(R.mipmap.ic_session_close);
    }

    /**
     * Showing restarts the rotation on every call. Hiding acts only while the overlay is visible,
     * so repeated false calls change nothing.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            loadingView.setVisibility(View.VISIBLE);
            loadingAnimationView.startAnimation(loadingAnimation);
        } else {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
                loadingAnimationView.clearAnimation();
            }
        }
    }

    /**
     * The title comes from the first image when any image exists, otherwise from the first video.
     * For example, with no images and videos [v1, v2], v1.getDuration() is formatted as the date
     * title. When both lists are null or empty, neither the title nor the grid changes.
     */
    @Override
    public void showMediaList(List<Media> images, List<Media> videos) {

        boolean image = false;
        boolean video = false;
        if (images != null && images.size() > 0) {
            image = true;
        }
        if (videos != null && videos.size() > 0) {
            video = true;
        }
        if (adapter != null && (image || video)) {
            Long duration;
            if (image) {
                duration = images.get(0).getDuration();

            } else {
                duration = videos.get(0).getDuration();

            }
            setTitleText(DateFormatUtils.formatLongDate(duration));
            // The grid's add button is turned off before the lists are loaded.
            adapter.getMediaGrid().setAddButtonEnabled(false);
            adapter.updateMediaLists(images, videos);
        }
    }



    /**
     * Called from the event stream on the main thread. The isShowing check keeps repeated failure
     * events from showing the same dialog twice.
     */
    public void showDownloadFailedDialog() {
        if (downloadFailDialog == null) {
            downloadFailDialog = DialogUtils.showMessageDialog(this, getResources().getString(R.string.tips_download_failed), getString(R.string.session_download_retry), new DialogUtils.SimpleCallback() {
                @Override
                public void onAction() {

                }
            });
        }
        if (!downloadFailDialog.isShowing()) {
            downloadFailDialog.show();
        }
    }

    @Override
    public void showConnectFailed() {
        // Posted with runOnUiThread so the presenter may call it from any thread. Confirm opens
        // the Wi-Fi settings; cancel stops the loading overlay and redraws the grid.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectDialog == null) {
                    connectDialog = DialogUtils.showConfirmDialog(SessionShowActivity.this, getString(R.string.download_failed_to_connect_tips), getResources().getString(R.string.connect), getResources().getString(R.string.cancel), new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        @Override
                        public void onCancel() {
                            setLoading(false);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                if (!connectDialog.isShowing()) {
                    connectDialog.show();
                }
            }
        });
    }

    /**
     * Each single media item from the presenter is placed at the front of the grid.
     */
    @Override
    public void showMedia(Media media) {
        adapter.prependMedia(media);
    }

    @Override
    public void showDownloadTipDialog(int state) {
        String text = "";
        // State 1 is high temperature, 2 is USB and 3 is low battery. Any other state leaves the
        // text empty, so no dialog is shown.
        switch (state) {
            case 3:
                text = getString(R.string.download_tips_low_battery);
                break;
            case 1:
                text = getString(R.string.alert_temperature_is_high_enter_later);
                break;
            case 2:
                text = getString(R.string.download_tips_usb);
                break;
        }
        if (!TextUtils.isEmpty(text)) {
            String finalText = text;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built for each tip so the text matches the state. A tip already showing is
                    // dismissed first.
                    if (tipsDialog != null && tipsDialog.isShowing()) {
                        tipsDialog.dismiss();
                    }
                    tipsDialog = DialogUtils.showMessageDialog(SessionShowActivity.this, finalText, getString(R.string.session_download_retry), new DialogUtils.SimpleCallback() {
                        @Override
                        public void onAction() {
                            setLoading(false);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    tipsDialog.show();
                }
            });
        }
    }

    /**
     * A new dialog is made on every call. Its button stops all downloads and redraws the grid so
     * the item states refresh.
     */
    public void showFileNotExistDialog() {

        DialogUtils.showMessageDialog(this,
                getString(R.string.download_file_not_exist),
                getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {
                        DownloadManager2.getInstance().stopAll();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
        ).show();
    }

    /**
     * Same flow as the missing-file dialog: the button stops all downloads and redraws the grid.
     */
    public void showStorageInsufficientDialog() {
        DialogUtils.showMessageDialog(this,
                getString(R.string.download_fail_storage_insufficient),
                getString(R.string.session_download_retry),
                new DialogUtils.SimpleCallback() {
                    @Override
                    public void onAction() {
                        DownloadManager2.getInstance().stopAll();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
        ).show();
    }

    /**
     * The dialog is created with a null callback, and the listener is attached afterwards. Yes
     * stops every download and closes the screen; cancel just leaves the dialog.
     */
    public void confirmAbortDownload() {
        final ConfirmDialog confirmDialog = DialogUtils.createConfirmDialog(this,
                getString(R.string.abort_downloading_warn),
                getString(R.string.yes),
                getString(R.string.cancel), null);
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                DownloadManager2.getInstance().stopAll();
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmDialog.show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.floating_btn:
                // Opens the media picker and records the click with analytics.
                HCMediasSelectActivity.start(this);
                HoverAnalytics.getInstance(this).onClickCreateMovie(2);
                break;
            case R.id.close:
                // Closing runs in priority order: an active multi-select is left first, then an
                // active download asks for confirmation, and only otherwise the screen finishes.
                if (!exitMultiSelect()) {
                    if (DownloadManager2.getInstance().hasActiveTask()) {
                        confirmAbortDownload();
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-down exit animation applies to each path that calls finish(), such as the
        // close button and the abort confirmation.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the superclass teardown, and the storage check is
        // started after it.
        presenter.release();
        super.onDestroy();
        SCStorageHelper.checkStorageAsync();
    }

    @Override
    public void onBackPressed() {
        // Same order as the close button: multi-select first, then the download warning, then the
        // default back handling.
        if (!exitMultiSelect()) {
            if (DownloadManager2.getInstance().hasActiveTask()) {
                confirmAbortDownload();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The delete bar and the floating button always take opposite visibility.
     */
    private void setMultiSelectMode(boolean enable) {
        multiDeleteLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        floatingButton.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void showSelectedCount(int count) {
        // The items_selected format string receives the count; for example, 3 fills its
        // placeholder with 3.
        String countWord = String.format(
                getResources().getString(R.string.items_selected),
                count);
        titleView.setText(countWord);
    }

    private void restoreTitle() {
        titleView.setText(title);
    }

    /**
     * Returns true only when multi-select was active, so the caller treats the close or back
     * action as used up and does nothing else.
     */
    private boolean exitMultiSelect() {
        boolean exit = false;
        if (adapter.isMultiSelectActive()) {
            setMultiSelectMode(false);
            adapter.setMultiSelectActive(false);
            restoreTitle();
            exit = true;
        }
        return exit;
    }

    private void deleteSelected() {
        // Per-item results are ignored. An error is logged and, like completion, closes
        // multi-select and removes the session when it is empty.
        adapter.deleteSelected()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Media>() {
                    @Override
                    public void accept(Media media) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("SessionShowActivity", "deleteSelected failed", throwable);
                        exitMultiSelect();
                        // The count is read after the partial deletion, so the session is removed
                        // only when nothing is left in it.
                        if (adapter.getTotalCount() == 0) {
                            MediaManager.deleteSession(sessionId);
                        }
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        exitMultiSelect();
                        // Nothing left in the session: remove the session itself
                        if (adapter.getTotalCount() == 0) {
                            MediaManager.deleteSession(sessionId);
                        }
                    }
                });
    }
}
