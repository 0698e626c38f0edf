/*
 * Shows a swipeable, full-screen gallery of photos and videos, chosen by ids passed in the
 * launching intent, with share, delete, edit and download actions for the page on screen. The
 * pager adapter is attached only after the download service binds. At that point the requested id
 * is located, its page is shown and currentIndex is set, and every button handler and showPage
 * then read and update that shared index. Neighbouring pictures are decoded ahead of time into
 * BitmapCache on one static background thread. Video playback pauses on scroll and on pause, keeps
 * its position across pause and resume, and for non-local sources orientation changes show or hide
 * the bars.
 */
package com.galriro.hover;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.core.HoverManager;
import com.galriro.hover.common.ControlsAnimator;
import com.galriro.hover.common.HoverProtocol;
import com.galriro.hover.common.HoverUtils;
import com.galriro.hover.db.MediaDatabase;
import com.galriro.hover.db.MediaQuery;
import com.galriro.hover.filter.view.ConnectAlert;
import com.galriro.hover.model.DownloadMediaItem;
import com.galriro.hover.model.MediaItem;
import com.galriro.hover.model.StoragePaths;
import com.galriro.hover.util.ActionTracker;
import com.galriro.hover.util.Alerts;
import com.galriro.hover.util.CrashReporter;
import com.galriro.hover.util.ToastUtils;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.network.DownloadUtils;
import com.galriro.hover.videoeditor.VideoEditingActivity;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.share.VideoShare;
import com.galriro.hover.videoeditor.view.UploadProgressDialog;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;
import com.galriro.hover.view.PagerHost;
import com.galriro.hover.view.cache.BitmapCache;
import com.galriro.hover.view.impl.PicturePagerAdapter;
import com.galriro.hover.view.widget.PictureViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicturePagerActivity extends AppCompatActivity implements PagerHost {

    static final String TAG = PicturePagerActivity.class.getSimpleName();
    private PictureViewPager pager;

    private View backButton;
    private ImageView downloadButton;
    private View shareButton;
    private View viewButton;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it is used only
     * to delay hiding the controls.
     */
    private Handler handler = new Handler();
    private LinearLayout buttonBars;
    private Toolbar topBar;
    private ImageView cancelDownloadImage;
    /**
     * Index of the page on screen. It stays -1 until onServiceConnected finds the requested media
     * id, and showPage and doDelete keep it in step after that.
     */
    public int currentIndex = -1;

    TextView titleText;
    TextView titleTimeText;
    Context shareContext;
    private RelativeLayout downloadProgressItem;
    public ProgressBar downloadProgressBar;
    View picLayout;

    public View rootView;

    /**
     * Static, so every instance of this activity shares one loader thread; nothing here quits it,
     * so its looper outlives each activity.
     */
    private static HandlerThread cacheThread = new HandlerThread("Cache's Thread");
    Handler cacheHandler;
    private View albumOperations;

    private int mediaType;
    private long mediaId;
    private View editButton;
    private View deleteButton;

    DownloadService downloadService;
    PicturePagerAdapter pagerAdapter;
    private View downloadWeightButton;

    /**
     * Reads the source extra on every call. The value 0 marks a local source, which runs landscape
     * and fullscreen from onCreate and is left out of the orientation handling below.
     */
    private boolean isLocalSource() {
        return getIntent().getExtras().getInt("com.galriro.hover.media_intent_source") == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " onCreate");
        // Local sources are locked to landscape with the status bar hidden before the layout is
        // inflated.
        if (isLocalSource()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Inflated without a parent and kept in rootView so other code can reach the root view
        // directly.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_picture_pager, null);
        setContentView(rootView);

        buttonBars = (LinearLayout) findViewById(R.id.picture_button_bars);
        downloadProgressItem = (RelativeLayout) findViewById(R.id.download_progress_item);
        downloadProgressBar = (ProgressBar) findViewById(R.id.progress_download_bar);
        cancelDownloadImage = (ImageView) findViewById(R.id.image_cancel_download);

        topBar = (Toolbar) findViewById(R.id.top_bar);
        backButton = findViewById(R.id.btn_album_back);
        albumOperations = findViewById(R.id.container_album_operations);
        topBar.setEnabled(false);
        albumOperations.setEnabled(false);
        titleText = (TextView) findViewById(R.id.top_bar_title);
        titleTimeText = (TextView) findViewById(R.id.top_bar_title_time);
        shareButton = findViewById(R.id.btn_album_share);
        deleteButton = findViewById(R.id.btn_album_delete);
        editButton = findViewById(R.id.btn_edit);
        downloadButton = (ImageView) findViewById(R.id.btn_download);
        downloadWeightButton = findViewById(R.id.btn_download_weight);
        viewButton = findViewById(R.id.btn_view);
        pager = (PictureViewPager) findViewById(R.id.pager);
        picLayout = this.findViewById(R.id.picLayout);


        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Videos are checked for 4K before anything else, so a 4K video never reaches the
                // share dialog; pictures skip the check.
                if (pagerAdapter.getItem(currentIndex).isVideo() && MediaHelper.is4K(Uri.fromFile(new File(pagerAdapter.getItem(currentIndex).getFilePath())))) {
                    ToastUtils.show(getResources().getString(R.string.not_support_4k_video));
                } else {
                    List<String> sharePath = new ArrayList<>();
                    sharePath.add(pagerAdapter.getItem(currentIndex).getFilePath());
                    shareContext = PicturePagerActivity.this;
                    if (pagerAdapter.getItem(currentIndex).isVideo()) {
                        // Video sharing is refused with a snackbar while the manager's flightState
                        // equals 5, the same condition that blocks editing below.
                        if (HoverManager.getInstance().flightState == 5) {
                            Snackbar.make(picLayout, R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
                            return;
                        } else if (pagerAdapter.getItem(currentIndex).duration > 60) {
                            Alerts.showConfirm(PicturePagerActivity.this,
                                    getString(R.string.share_time_limit_tip),
                                    new Alerts.Callback() {
                                        @Override
                                        public void onConfirm() {

                                        }
                                    });

                        } else {
                            OneKeyShareDialog.Builder builder = new OneKeyShareDialog.Builder().share(sharePath, pagerAdapter.getItem(currentIndex).isVideo(), shareContext, getFragmentManager());
                            builder.listener = uploadListener;
                        }
                    } else {
                        // Pictures open the same share dialog but get no upload listener, so no
                        // progress dialog is shown for them.
                        new OneKeyShareDialog.Builder().share(sharePath, pagerAdapter.getItem(currentIndex).isVideo(), shareContext, getFragmentManager());
                    }
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirm deletion
                int size = 1;
				String content =
						String.format(getResources().getString(R.string.delete_media_confirm_content), size);
                new ConfirmDialog().show(PicturePagerActivity.this,
                        content,
                        getString(R.string.btn_confirm),
                        getString(R.string.btn_cancel),
                        new DialogCallbacks.DialogListener() {
                            @Override
                            public void onConfirm() {
                                doDelete();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only the connect alert is shown and nothing is queued.
                if (!HoverManager.getInstance().isConnected) {
                    // not connected, prompt user with an alert
                    ConnectAlert connectAlert = new ConnectAlert(PicturePagerActivity.this);
                    connectAlert.showInUI(R.string.connect_to_hover_alert);
                } else {
                    // try to download
                    if (pagerAdapter.getItem(currentIndex) instanceof DownloadMediaItem) {
                        // The progress row replaces the button bar at once and is switched back if
                        // no matching record is found.
                        setButtonBarVisible(true);
                        final DownloadMediaItem mediaItem = (DownloadMediaItem) pagerAdapter.getItem(currentIndex);
                        // Drops the last 8 characters of the current path and appends ".jpg". For
                        // example, "clip_pre.jpg" becomes "clip" plus ".jpg", giving "clip.jpg",
                        // which is then looked up among all stored media by exact path.
                        String videoPath = mediaItem.path.substring(0, mediaItem.path.length() - 8) + ".jpg";

                        List<MediaItem> allMedia = MediaQuery.queryAll();
                        DownloadMediaItem downloadMediaItem = null;
                        for (MediaItem item : allMedia) {
                            if (item.path.equals(videoPath)) {
                                downloadMediaItem = (DownloadMediaItem) item;
                                break;
                            }
                        }
                        if (downloadMediaItem != null) {
                            // The found record's id, info, parent dir, download root and base name
                            // are passed with the value 2 and the bound service, so the download
                            // runs for the matched record, not for the page's own item.
                            DownloadUtils.downloadSource(getApplicationContext(), downloadMediaItem.id, downloadMediaItem.info, DownloadMediaItem.getParentDir(DownloadMediaItem.getBaseName(downloadMediaItem.path)), DownloadMediaItem.getDownloadRoot(), DownloadMediaItem.getBaseName(downloadMediaItem.path), 2, downloadService);

                            // The adapter is told which item is downloading and is sent message 1.
                            // Its completion listener is registered only if the adapter already
                            // holds a service.
                            pagerAdapter.currentItem = downloadMediaItem;
                            pagerAdapter.handler.sendEmptyMessage(1);

                            if (pagerAdapter.downloadService != null) {
                                pagerAdapter.downloadService.setVideoDownloadCompletedListener(pagerAdapter.new DownloadCompletedListener());
                            }
                        } else {
                            setButtonBarVisible(false);
                        }
                    }
                }
            }
        });

        cancelDownloadImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerAdapter != null) {
                    // Aborts the task of the adapter's currentItem, which the download button set,
                    // then refreshes the pages and restores the button bar.
                    pagerAdapter.downloadService.abortDownloading(pagerAdapter.currentItem.getTaskId());
                    pagerAdapter.notifyDataSetChanged();
                    setButtonBarVisible(false);
                }

            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll callback, so a playing video stops as soon as the user
                // starts swiping.
                pagerAdapter.getVideoView().pause();
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // showPage also moves currentIndex to the newly selected page, which every button
                // then acts on.
                showPage(position);
            }
        });

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is blocked while flightState equals 5 and for 4K videos. Otherwise the
                // current file path is handed to the editor as input_video_path.
                if (HoverManager.getInstance().flightState == 5) {
                    Snackbar.make(picLayout, R.string.not_do_onfly, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (pagerAdapter.getItem(currentIndex).isVideo() && MediaHelper.is4K(Uri.fromFile(new File(pagerAdapter.getItem(currentIndex).getFilePath())))) {
                    ToastUtils.show(getResources().getString(R.string.not_support_4k_video));
                    return;
                }
                Intent intent = new Intent(PicturePagerActivity.this, VideoEditingActivity.class);
                intent.putExtra("input_video_path", pagerAdapter.getItem(currentIndex).getFilePath());
                startActivity(intent);
                overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
                ActionTracker.track();
            }
        });

        // The priority is MIN_PRIORITY plus 2, which is 3, so decoding yields to the UI thread.
        cacheThread.setPriority(Thread.MIN_PRIORITY + 2);
        // A thread can be started only once, so later instances of this activity reuse the static
        // thread that is already running.
        if (!cacheThread.isAlive()) {
            cacheThread.start();
        }

        // 在后台线程中把图片加载到BitmapCache
        cacheHandler = new Handler(cacheThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Case 0 has no break and falls through to case 1. Pictures (0) log and then load,
                // while videos (1) load without logging. Both store the bitmap under position arg1
                // and id arg2, with obj as the path.
                switch (msg.what) {
                    case 0:
                        Log.i(TAG + "'s CacheThread", "The background sHandlerThread is loading the " + msg.arg1 + " picture");
                    case 1:
                        BitmapCache.instance().put(msg.arg1, HoverUtils.loadBitmap(PicturePagerActivity.this,
                                (String) msg.obj), msg.arg2);
                        break;
                    default:
                        break;
                }
            }
        };

        pager.setParentActivity(this);
        // The adapter is built from the id array, while mediaId only picks the starting page once
        // the service connects.
        mediaId = getIntent().getExtras().getLong("com.galriro.hover.media_id");
        pager.setPageMargin(100);
        mediaType = getIntent().getExtras().getInt("com.galriro.hover.media_type");
        long[] mediaIds = getIntent().getExtras().getLongArray("com.galriro.hover.media_ids");
        pagerAdapter = new PicturePagerAdapter(this, mediaType, mediaIds);
        if (pagerAdapter != null) {
            // After a download finishes, the download controls are hidden, pages and buttons are
            // refreshed, and the VIDEO_DOWNLOAD_COMPLETED broadcast is sent.
            pagerAdapter.listener = new PicturePagerAdapter.PageUpdateListener() {
                @Override
                public void onUpdate() {

                    setDownloadVisible(false);
                    pagerAdapter.notifyDataSetChanged();
                    updateButtons();
                    Intent downIntent = new Intent("android.intent.action.VIDEO_DOWNLOAD_COMPLETED");
                    sendBroadcast(downIntent);
                }
            };
        }

        Intent serviceIntent = new Intent(this, DownloadService.class);
        // Binding finishes the setup, because the adapter is attached to the pager only in
        // onServiceConnected.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The download button and its weight view are always shown or hidden together.
     */
    public void setDownloadVisible(boolean visible) {
        if (visible) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadWeightButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
            downloadWeightButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only non-local sources react: landscape hides the top bar and album operations, and
        // portrait shows them again.
        if (!isLocalSource()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                topBar.setVisibility(View.GONE);
                albumOperations.setVisibility(View.GONE);
            } else {
                topBar.setVisibility(View.VISIBLE);
                albumOperations.setVisibility(View.VISIBLE);
            }

            if (pagerAdapter != null) {
                UniversalVideoView vv = pagerAdapter.getVideoView();
                // Whether the video was playing is read before notifyDataSetChanged. The adapter
                // is given the index, position and play flag, and playback is restarted if the
                // refresh left it stopped.
                boolean isPlaying = vv.isPlaying();
                pagerAdapter.saveState(isLocalSource(), currentIndex, vv.getCurrentPosition(), vv.isPlaying());
                pagerAdapter.notifyDataSetChanged();

                if (isPlaying && !pagerAdapter.getVideoView().isPlaying()) {
                    pagerAdapter.getVideoView().start();
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // For a non-local source in landscape, back leaves fullscreen video and returns to
        // portrait instead of closing the activity.
        if (!isLocalSource() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (pagerAdapter != null) {
                pagerAdapter.getVideoView().setFullscreen(false);
            }
            setPortraitFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    public void setPortraitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // FLAG_FORCE_NOT_FULLSCREEN is set so the status bar comes back along with portrait.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    private void doDelete() {
        MediaItem item = pagerAdapter.getItem(currentIndex);
        // For an item whose path ends in "pre.jpg", the "media" table is first updated for the
        // file_name of the derived path. The same last-8-characters rule as the download button
        // applies, and the name is quoted by sqlEscapeString.
        if (item.path.endsWith("pre.jpg")) {
            String videoPath = item.path.substring(0, item.path.length() - 8) + ".jpg";
            MediaDatabase.getInstance().update("media", "file_name=" + DatabaseUtils.sqlEscapeString(videoPath));
        }
        // The record is deleted through MediaQuery before the item is dropped from the adapter's
        // list.
        MediaQuery.delete(item);
        // After removal currentIndex addresses the item that slid into this slot, or the new last
        // item when the last one was removed.
        pagerAdapter.items.remove(currentIndex);
        pagerAdapter.notifyDataSetChanged();
        // Deleting the last remaining item closes the activity, so updateButtons is not reached
        // with an empty list.
        if (pagerAdapter.getCount() == 0) {
            finish();
        } else {
            if (currentIndex >= pagerAdapter.getCount()) {
                currentIndex = pagerAdapter.getCount() - 1;
            }
            updateButtons();
            MediaItem item1 = pagerAdapter.getItem(currentIndex);
            // Download visibility is decided again after updateButtons, by type 5 alone, as
            // showPage does.
            if (item1.isVideo() && item1.getType() == 5) {
                setDownloadVisible(true);
            } else {
                setDownloadVisible(false);
            }
        }

    }

    /**
     * 刷新下载、删除按钮
     */
    public void updateButtons() {
        // Relies on currentIndex being valid. Locked videos cannot be deleted, and pictures always
        // can.
        MediaItem item = pagerAdapter.getItem(currentIndex);
        if (item.isVideo()) {
            if (item.isLocked()) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }

            // A video without a file hides the download controls; with a file they appear only for
            // type 5.
            if (!item.hasFile()) {
                setDownloadVisible(false);
            } else {
                if (item.getType() == 5) {
                    setDownloadVisible(true);
                } else {
                    setDownloadVisible(false);
                }
            }

        } else {
            deleteButton.setEnabled(true);
        }

    }

    /**
     * Finishes setup in order: give the adapter the service, attach it to the pager, find the page
     * for mediaId, show it and start the delayed hiding of the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            Log.d(TAG, " update downloadStatus");
            pagerAdapter.bindDownloads(downloadService, null);
            pager.setAdapter(pagerAdapter);

            // 点击加载图片，缓存到BitmapCache中
            int index = pagerAdapter.getIndexById(mediaId);
            // currentIndex is set here as well as in showPage, before any page-dependent button
            // logic runs.
            currentIndex = index;
            pager.setCurrentItem(index);
            showPage(index);
            // controlsState is set to 1 first; hideControlsDelayed sets it back to 0 when it hides
            // the bars.
            pager.controlsState = 1;
            hideControlsDelayed();

            // The edit button starts hidden and is shown only for a non-local source whose
            // starting page is a video; local sources also lose the share button.
            editButton.setVisibility(View.GONE);

            int intentSource = getIntent().getExtras().getInt("com.galriro.hover.media_intent_source");
            boolean isLocalSource = intentSource == 0;

            if (isLocalSource) {
                shareButton.setVisibility(View.GONE);
            } else if (pagerAdapter.getItem(currentIndex).isVideo()) {
                editButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // When the service goes away, the adapter drops its download bindings.
            pagerAdapter.unbindDownloads();
        }
    };

    void showPage(int position) {
        // 预读相邻图片到BitmapCache
        cacheAdjacentImages(position);

        // The info string is split into a title and a time, which fill the two top-bar text views.
        MediaItem item = pagerAdapter.getItem(position);
        String[] titleAndTime = HoverProtocol.splitTitle(item.info);
        titleText.setText(titleAndTime[0]);
        titleTimeText.setText(titleAndTime[1]);
        currentIndex = position;

        updateButtons();
        // This check overrides the hasFile choice made in updateButtons, so any video of type 5
        // shows the download controls.
        if (item.isVideo() && item.getType() == 5) {
            setDownloadVisible(true);
        } else {
            setDownloadVisible(false);
        }
    }

    /**
     * 预读相邻图片
     *
     * @param position
     */
    void cacheAdjacentImages(int position) {
        // Prefetch offsets come from the cache's size(). With size 6 the loop runs i = 2, 3 and 4,
        // giving position + 2, position + 3 and, once i passes half the size, position - 2. A size
        // of 3 or less queues nothing.
        int loadPictures = BitmapCache.instance().size();
        for (int i = 2; i < loadPictures - 1; ++i) {

            if (i > loadPictures / 2) {
                int pos = position - (loadPictures - i);
                // Positions before the start, past the end or already cached are skipped, so the
                // background thread decodes only missing neighbours.
                if (pos < 0 || BitmapCache.instance().isCached(pos, pagerAdapter.getItemId(pos))) {
                    continue;
                }
                Message msg = new Message();
                // what tells the loader thread whether the item is a video (1) or a picture (0);
                // arg2 carries the item id narrowed to int.
                msg.what = pagerAdapter.getItem(pos).isVideo() ? 1 : 0;
                msg.arg1 = pos;
                msg.arg2 = (int) pagerAdapter.getItemId(pos);

                msg.obj = pagerAdapter.getItemPath(pos);
                cacheHandler.sendMessage(msg);
            } else {
                int pos = position + i;
                if (pos >= pagerAdapter.getCount() || BitmapCache.instance().isCached(pos, pagerAdapter.getItemId(pos))) {
                    continue;
                }
                Message msg = new Message();
                msg.what = pagerAdapter.getItem(pos).isVideo() ? 1 : 0;
                msg.arg1 = pos;
                msg.arg2 = (int) pagerAdapter.getItemId(pos);

                msg.obj = pagerAdapter.getItemPath(pos);
                cacheHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds, clears the shared BitmapCache, then empties the download directory on a new
        // thread so the file deletion stays off the main thread.
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        BitmapCache.instance().clear();
        //清理下载缓存
        new Thread(new Runnable() {
            @Override
            public void run() {
                CrashReporter.clearDirectory(StoragePaths.get().getDownloadDir());
            }
        }).start();
    }

    /**
     * The progress row and the button bar never show together; true shows the progress row.
     */
    public void setButtonBarVisible(boolean isDownloadProgressVisible) {
        if (isDownloadProgressVisible) {
            downloadProgressItem.setVisibility(View.VISIBLE);
            buttonBars.setVisibility(View.GONE);
        } else {
            downloadProgressItem.setVisibility(View.GONE);
            buttonBars.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideControlsDelayed() {
        // After 400 ms, hides the bars only if the pager counted exactly one click and the device
        // is still in portrait, then sets controlsState to 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pager.getClickCount() == 1 &&
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ControlsAnimator.hideControls(topBar, albumOperations);
                    pager.controlsState = 0;
                }
            }
        }, 400L);
    }

    /**
     * Created on the first upload start and reused afterwards; onProgress and onFinish expect
     * onStart to have created it already.
     */
    private UploadProgressDialog videoUploadDialog;
    VideoShare.UploadListener uploadListener = new VideoShare.UploadListener() {
        @Override
        public void onStart() {
            // Cancelling from the dialog both dismisses it and cancels the running VideoShare
            // upload.
            if (videoUploadDialog == null) {
                videoUploadDialog = new UploadProgressDialog(PicturePagerActivity.this);
                videoUploadDialog.setCancelable(false);
                videoUploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                videoUploadDialog.cancelListener = new UploadProgressDialog.CancelListener() {
                    @Override
                    public void onCancel() {
                        videoUploadDialog.dismiss();
                        VideoShare.get(PicturePagerActivity.this).cancel();
                    }
                };
            }

            if (!videoUploadDialog.isShowing()) {
                videoUploadDialog.show();
                videoUploadDialog.messageText.setText(getString(R.string.uploading_movie));
            }
        }

        @Override
        public void onProgress(int progress) {
            // Progress is capped at 99 and never moves backwards: with 40 shown, a report of 30
            // keeps 40 and a report of 120 sets 99.
            if (progress > 99) {
                progress = 99;
            }
            videoUploadDialog.setProgress(progress < videoUploadDialog.getProgress() ? videoUploadDialog.getProgress() : progress);
        }

        @Override
        public void onFinish() {
            // Dismissed only if it is still showing, since cancelling may already have dismissed
            // it.
            if (videoUploadDialog.isShowing()) {
                videoUploadDialog.dismiss();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (pagerAdapter != null) {
            // Pauses playback and records its position in milliseconds for onResume.
            UniversalVideoView videoView = pagerAdapter.getVideoView();
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            ImageView ivVideoPreview = null;
            if (pagerAdapter.primaryView != null) {
                ivVideoPreview = (ImageView) pagerAdapter.primaryView.findViewById(R.id.iv_video_preview);
            }
            savedVideoPosition = videoView.getCurrentPosition();
            // When the position is past 0, the nearest sync frame is decoded and shown in the
            // page's preview image, so the paused video keeps a still. getFrameAtTime takes
            // microseconds, so 2500 ms becomes 2500000.
            if (savedVideoPosition > 0) {
                MediaMetadataRetriever media = null;
                try {
                    media = new MediaMetadataRetriever();
                    media.setDataSource(this, Uri.fromFile(new File(pagerAdapter.getItem(currentIndex).getFilePath())));
                    ivVideoPreview.setImageBitmap(media.getFrameAtTime(savedVideoPosition * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
                    ivVideoPreview.setVisibility(View.VISIBLE);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } finally {
                    if (media != null) {
                        media.release();
                    }
                }
            }
        }
    }

    /**
     * Milliseconds, written by onPause; it is 0 until the first pause.
     */
    private int savedVideoPosition = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (pagerAdapter != null) {
            UniversalVideoView videoView = pagerAdapter.getVideoView();
            if (videoView != null) {
                // Seeks back to the position saved in onPause; on the first resume this is 0.
                videoView.seekTo(savedVideoPosition);
            }
        }
    }
}
