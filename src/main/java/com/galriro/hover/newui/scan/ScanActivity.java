/*
 * Full-screen browser that swipes through either local media or social-hub entries, one fragment
 * per item. Launchers pass the items and a start position in the intent. onCreate reads the items,
 * builds the matching fragments into a list shared with a FragmentAdapter, and then subscribes to
 * new-media and message events. In media mode, the medias list and the fragment list are kept
 * index-aligned, so a page position addresses both. That alignment is what lets delete, add and
 * analytics work by position. Page changes update analytics and pause video, and the dialogs here
 * drive retries by refreshing the adapter.
 */
package com.galriro.hover.newui.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxActivity;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.uiview.statusbar.StatusBarStyler;
import com.galriro.hover.R;
import com.galriro.hover.album2.Album2Activity;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.scan.fragments.ImageFragment;
import com.galriro.hover.newui.scan.fragments.SocialHubImageFragment;
import com.galriro.hover.newui.scan.fragments.SocialHubVideoFragment;
import com.galriro.hover.newui.scan.fragments.VideoFragment;
import com.galriro.hover.newui.session.end.SessionEndActivity;
import com.galriro.hover.newui.session.show.SessionShowActivity;
import com.galriro.hover.newui.session.synchro.SessionSynchroActivity;
import com.galriro.hover.select.HCMediasSelectActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;

import org.greenrobot.greendao.DaoException;

public class ScanActivity extends RxActivity {
    private ViewPager viewPager;
    /**
     * Start page from the intent. It is reapplied after the storage permission is granted.
     */
    private int initialPosition;
    private ArrayList<Media> medias = new ArrayList<>();
    private ArrayList<SocialHub> socialHubs = new ArrayList<>();
    private ConfirmDialog retryDialog;
    private ConfirmDialog wifiDialog;
    private FragmentAdapter adapter;
    /**
     * True whenever the intent carried a social-hub list, even an empty one. In that mode,
     * fragments come from socialHubs instead of medias.
     */
    private boolean isSocialHub = false;

    /**
     * The same list object is handed to the adapter, so its addFragment and removeFragment change
     * this list too.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Last selected page. The scroll-state callback uses it to choose which video to pause.
     */
    private int currentPage = 0;

    private VideoFragment.FinishListener videoStateListener = new VideoFragment.FinishListener() {
        @Override
        public void onFinish() {
            // Because the adapter reports POSITION_NONE, this rebuilds every page once a video
            // finishes.
            adapter.notifyDataSetChanged();
        }
    };

    private VideoFragment.ActionListener videoErrorListener = new VideoFragment.ActionListener() {
        @Override
        public void onLoginRequired() {
            // A login-required error from a video page is handled by offering the Wi-Fi settings.
            showWifiDialog();
        }

        // Type 2 is the only type for which showDownloadTipDialog builds a message; any other value
        // shows nothing.
        @Override
        public void onFlyingMode() {
            showDownloadTipDialog(2);
        }
    };


    /**
     * The caller must be an Activity. The new screen starts only after the status bar styling has
     * been applied.
     */
    public static void startForSocialHubs(Context context, int position, ArrayList<SocialHub> socialHubs) {
        final Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("socialHubs_array", socialHubs);

        StatusBarStyler.getInstance().apply((Activity) context, new StatusBarStyler.TransitionCallback() {
            @Override
            public void onApplied() {
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_up, 0);
            }
        });
    }

    public static void startForMedias(Context context, long localId, ArrayList<Media> medias) {
        Intent intent = new Intent(context, ScanActivity.class);
        // Resolved before the metadata loop. An unknown localId falls back to page 0.
        intent.putExtra("position", findPosition(localId, medias));

        for (Media media : medias) {
            // Video items that implement MediaAlbumInterface have their meta set to empty before
            // the list is put into the intent.
            if (media instanceof MediaAlbumInterface && media.isVideo()) {
                ((MediaAlbumInterface) media).setMeta("");
            }
        }

        intent.putExtra("sessions_array", medias);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_up, 0);

        // The analytics source code depends on the launching screen: 1, 2 or 3 for the screens
        // checked below, and 0 otherwise.
        int source = 0;
        Activity activity = (Activity) context;
        if (activity instanceof SessionEndActivity) {
            source = 1;
        } else if (activity instanceof SessionSynchroActivity || activity instanceof SessionShowActivity) {
            source = 2;
        } else if (activity instanceof Album2Activity) {
            source = 3;
        }

        // Launches from HCMediasSelectActivity skip saving, so the previously saved source stays
        // in place and is what updateStatistics later loads.
        if (!(context instanceof HCMediasSelectActivity)) {
            HoverAnalytics.getInstance(context).saveCurrentSource(source);
        }
    }

    /**
     * Returns the index of the first item whose local ID matches. For example, IDs [7, 9, 9] with
     * localId 9 give 1; with no match, it returns 0.
     */
    private static int findPosition(long localId, ArrayList<Media> medias) {
        for (int i = 0; i < medias.size(); i++) {
            if (medias.get(i).getLocalId() == localId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full-screen is requested before super.onCreate and setContentView, so the first layout
        // is drawn without the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_scan);
        // Must run first: initCurrentPage needs initialPosition, and setupViewPager builds its
        // fragments from the lists filled here.
        readIntentExtras();

        initCurrentPage();
        setupViewPager();
        viewPager.setCurrentItem(initialPosition);
        updateStatistics(initialPosition);
        observeMedia();
        requestStoragePermission();
        // Runs after setupViewPager, because viewPager is only assigned there.
        setupPageListener();

    }

    private void readIntentExtras() {
        initialPosition = getIntent().getIntExtra("position", 0);
        ArrayList<SocialHub> socialHubs = (ArrayList<SocialHub>)getIntent().getSerializableExtra("socialHubs_array");
        ArrayList<Media> sessions = getIntent().getParcelableArrayListExtra("sessions_array");

        if (socialHubs != null && socialHubs.size() > 0) {
            this.socialHubs.addAll(socialHubs);
        }

        if (sessions != null && sessions.size() > 0) {
            this.medias.addAll(sessions);
        }

        // Tests for null rather than emptiness. A media launch never puts this extra, so it stays
        // false there.
        isSocialHub = (null != socialHubs);
    }

    private void observeMedia() {
        // Media from the event stream is converted to its album form. Conversions that yield null
        // are filtered out before they reach the subscriber.
        Disposable disposable = MediaEvents.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .map((Function<Media, Media>) MediaFactory::asAlbumInterface)
                .filter((Predicate<Media>) media -> media != null)
                .subscribe(media -> {

                    // A page is appended only in media mode. Appending the media to medias as well
                    // keeps both lists the same length.
                    if (adapter != null && media != null && !isSocialHub) {
                        if (media.isImage()) {
                            ImageFragment fragment = ImageFragment.newInstance(media);
                            adapter.addFragment(fragment);
                        } else {
                            VideoFragment fragment = VideoFragment.newInstance(0, media);
                            adapter.addFragment(fragment);
                        }
                        adapter.notifyDataSetChanged();
                        // Passing the count, one past the last index, selects the final page
                        // because the pager clamps the index to the last position.
                        viewPager.setCurrentItem(adapter.getCount());
                    }

                    if (medias != null) {
                        medias.add(media);
                    }
                });

        getDisposables().add(disposable);

        Disposable messageDisposable = AppEvents.observeString()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String message) throws Exception {
                        // Event strings that do not match any case are ignored. The storage and
                        // missing-file cases also stop every running download.
                        switch (message) {
                            case "scan_showdownloadfail":
                                showToast(R.string.tips_download_failed);
                                break;
                            case "scan_storage_error":
                                showToast(R.string.download_fail_storage_insufficient);
                                DownloadManager2.getInstance().stopAll();
                                break;
                            case "scan_file_not_exist":
                                showToast(R.string.download_file_not_exist);
                                DownloadManager2.getInstance().stopAll();
                                break;
                        }
                    }
                });
        getDisposables().add(messageDisposable);
    }

    /**
     * 请求外部存储权限
     */
    private void requestStoragePermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // Re-setting the adapter after the grant rebuilds the pages, so they
                            // can now read storage. The start position is then restored.
                            viewPager.setAdapter(adapter);
                            viewPager.setCurrentItem(initialPosition);
                        } else {
                            DialogUtils.createConfirmDialog(
                                    ScanActivity.this,
                                    getString(R.string.external_storage_permission_apply_msg),
                                    getString(R.string.camera_permission_apply_msg_cancel),
                                    getString(R.string.camera_permission_apply_msg_confirm),
                                    new DialogUtils.ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onCancel() {
                                            // This callback opens the app's system settings page
                                            // so the user can grant the permission there. The
                                            // other button does nothing.
                                            Intent intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(),
                                                    null));
                                            startActivity(intent);
                                        }
                                    }
                            ).show();
                        }
                    }
                });
    }

    private void setupPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                updateStatistics(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any change in scroll state pauses the video on the page recorded in currentPage,
                // so playback stops when the user starts to swipe away.
                adapter.pauseVideoAt(currentPage);
            }
        });
    }

    private void initCurrentPage() {
        currentPage = initialPosition;
    }


    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Gap between pages, in pixels.
        viewPager.setPageMargin(40);

        // Only one of the two lists is turned into pages, depending on the mode set by
        // readIntentExtras.
        if (isSocialHub) {
            addSocialHubFragments(socialHubs);
        } else {
            addMediaFragments(medias);
        }

        FragmentManager fm = getSupportFragmentManager();
        adapter = new FragmentAdapter(fm, fragments);
        viewPager.setAdapter(adapter);
    }

    private void addSocialHubFragments(ArrayList<SocialHub> socialHubs) {
        for (SocialHub socialHub : socialHubs) {
            // Entries whose type is exactly "video" become video pages. Every other type,
            // including null, becomes an image page.
            if ("video".equals(socialHub.getType())) {
                SocialHubVideoFragment fragment = SocialHubVideoFragment.newInstance(socialHub);
                fragments.add(fragment);
            } else {
                SocialHubImageFragment fragment = SocialHubImageFragment.newInstance(socialHub);
                fragments.add(fragment);
            }
        }
    }

    private void addMediaFragments(ArrayList<Media> medias) {
        for (Media media : medias) {
            if (media.isImage()) {
                ImageFragment fragment = ImageFragment
                        .newInstance(media);
                fragments.add(fragment);
            } else {
                VideoFragment fragment = VideoFragment
                        .newInstance(0, media);
                // Only video pages built here get the finish and error listeners.
                fragment.setFinishListener(videoStateListener);
                fragment.setActionListener(videoErrorListener);
                fragments.add(fragment);
            }
        }
    }

    public void restorePortraitWindow() {
        // Forces portrait and clears full-screen, undoing the window flags set in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void deleteCurrentMedia() {
        // The position is captured once. The confirm callback therefore acts on the page that was
        // visible when the dialog opened, even if the pager moves meanwhile.
        final int position = viewPager.getCurrentItem();
        final Media media = medias.get(position);

        String type = !media.isVideo() ? getString(R.string.photo) : getString(R.string.video);
        String message = String.format(getString(R.string.delete_media_of), type);
        DialogUtils.showConfirmDialog(this, message,
                getString(R.string.delete),
                getString(R.string.btn_cancel), new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        if (isSocialHub) return;

                        // Album media without a storage ID (-1) are removed by name, and SCVideo
                        // deletes itself. All other media are cast to DbAlbumMedia, and their
                        // edits and download task are cleared as well.
                        if (media instanceof MediaAlbumInterface &&
                                media.getStorageId() == -1) {
                            MediaManager.removeMediaByName(media.getName());
                        } else if (media instanceof SCVideo) {
                            media.delete();
                        } else {
                            MediaManager.deleteMedia(media.getName());
                            MediaEditDbManager.deleteByPath(media.getName());
                            // The download task is looked up by the hash code of the URL, written
                            // as a decimal string.
                            String key = String.valueOf(((DbAlbumMedia) media)
                                    .getUrl().hashCode());
                            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(key);
                            // 删除后删除数据
                            try {
                                DownloadManager2.getInstance().deleteTask(task);
                            } catch (DaoException e) {
                                // A failure to delete the task record is only logged, so the media
                                // is still removed from the pager below.
                                e.printStackTrace();
                            }
                        }

                        AppEvents.publishLong(media.getLocalId());
                        // Removing the same index from medias and from the adapter's fragments
                        // keeps the two lists aligned.
                        medias.remove(position);
                        adapter.removeFragment(position);

                        if (medias.size() > 0) {
                            // Moves to the previous page, clamped at 0. For example, deleting page
                            // 2 of 3 shows page 1, and deleting page 0 stays on page 0.
                            int newPosition = position - 1;
                            if (newPosition < 0) newPosition = 0;
                            viewPager.setCurrentItem(newPosition);
                        } else {
                            // The screen closes once the last item is deleted.
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void showDownloadTipDialog(int type) {
        String content = "";
        switch (type) {
            case 2:
                content = getString(R.string.download_tips_usb);
                break;
        }

        if (!TextUtils.isEmpty(content)) {
            String text = content;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is created once and reused. The isShowing check prevents showing
                    // it twice.
                    if (retryDialog == null) {
                        retryDialog = DialogUtils.createSingleActionDialog(ScanActivity.this,
                                text,
                                getString(R.string.session_download_retry),
                                new DialogUtils.SimpleCallback() {
                                    @Override
                                    public void onAction() {
                                        if (adapter != null) {
                                            // Retrying rebuilds all pages, so video pages load
                                            // again.
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    }

                    if (!retryDialog.isShowing()) {
                        retryDialog.show();
                    }
                }
            });
        }
    }

    public void showWifiDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created lazily and reused. Running on the UI thread lets callers
                // on other threads show it.
                if (wifiDialog == null) {
                    wifiDialog = DialogUtils.createConfirmDialog(ScanActivity.this,
                            ScanActivity.this.getString(R.string.download_failed_to_connect_tips),
                            ScanActivity.this.getResources().getString(R.string.connect),
                            ScanActivity.this.getResources().getString(R.string.cancel),
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling also rebuilds the pages, as the retry dialog
                                    // does.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                }

                if (!wifiDialog.isShowing()) {
                    wifiDialog.show();
                }
            }
        });
    }

    public void resetCurrentImage() {
        int position = viewPager.getCurrentItem();
        // The cast assumes the current page is an image page.
        ImageFragment fragment = (ImageFragment) adapter.getItem(position);
        fragment.showSaveHint();
    }

    public void close() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateStatistics(int position) {
        if (isSocialHub) {
            // The size check skips logging when the position is past the end of the list.
            // Social-hub video entries log 2 and other types log 1, each with 6 as the second
            // argument.
            if (socialHubs != null && socialHubs.size() > position) {
                if ("video".equals(socialHubs.get(position).getType())) {
                    HoverAnalytics.getInstance(this).onGridTappedToBrowse(2, 6);
                } else {
                    HoverAnalytics.getInstance(this).onGridTappedToBrowse(1, 6);
                }
            }
        } else {
            if (medias != null && medias.size() > position) {
                // Local media log their kind together with the source saved when the screen was
                // launched.
                HoverAnalytics.getInstance(this).onGridTappedToBrowse(MediaKind.getMediaType(medias.get(position)),
                        HoverAnalytics.getInstance(this).loadCurrentSource());
            }
        }
    }
}
